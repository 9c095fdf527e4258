/*
 * Part of the platform stand-in: runs one operation of a form the way the platform does. It
 * creates the plug-ins bound to the operation in the form's metadata, then calls initialize,
 * onPreparePropertys, loads the bills, onAddValidators, runs the validators (a bill with an error
 * is left out of the rest; an exception in one fails the operation),
 * beforeExecuteOperationTransaction (an exception there fails the operation), and in a
 * transaction beginOperationTransaction, the operation's own effect by its type,
 * endOperationTransaction. On an exception the store and database go back and
 * rollbackOperation is called; otherwise afterExecuteOperationTransaction ends the operation (an
 * exception there fails the operation and leaves what was stored). A bill status that a plug-in
 * set in the transaction stands over the operation's own. A validator given with "args" is built
 * by the constructor taking that many arguments.
 */
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class OperationEngine {

    private static final Log LOG = LogFactory.getLog(OperationEngine.class);

    /** The bill status each operation type leaves, where the type sets one. */
    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    /** Each operation run, nested ones too: "key form [bill ids]", for the runner to print. */
    static final List<String> RUNS = new ArrayList<>();

    private OperationEngine() {
    }

    /** Runs the operation on bills given as objects, or as keys to load from the store. */
    public static OperationResult execute(String opKey, String entity, Object[] bills, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> opMeta = type.getOperation(opKey);
        if (opMeta == null) {
            opMeta = new HashMap<>(Map.of("key", opKey, "type", opKey));
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object cls : list(opMeta.get("plugins"))) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) create((String) cls);
            p.setContext(type, opMeta, opt, result);
            plugins.add(p);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(new InitOperationArgs(opKey));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object b : bills) {
            DynamicObject o = b instanceof DynamicObject ? (DynamicObject) b : Store.get().loadObject(entity, Values.toLong(b));
            if (o != null) {
                loaded.add(o);
            }
        }
        RUNS.add(opKey + " " + entity + " " + loaded.stream().map(DynamicObject::getPkValue).toList());

        List<AbstractValidator> validators = new ArrayList<>();
        for (Object cls : list(opMeta.get("validators"))) {
            validators.add((AbstractValidator) create(cls));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators, loaded.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addArgs);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < loaded.size(); i++) {
            valid.add(new ExtendedDataEntity(loaded.get(i), i, 0));
        }
        for (AbstractValidator v : validators) {
            if (valid.isEmpty()) {
                break;
            }
            ValidateResult vr = new ValidateResult();
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
            v.setOperateType((String) opMeta.get("type"));
            v.setOperationName((String) opMeta.getOrDefault("name", opKey));
            v.setOption(opt);
            v.setValidateResult(vr);
            v.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            try {
                v.initialize();
                v.validate();
            } catch (RuntimeException e) {
                LOG.error("operation " + opKey + " of " + entity + " failed in validator " + v.getClass().getName(), e);
                return fail(result, e);
            }
            result.getValidateResult().addValidateError(vr);
            for (ValidationErrorInfo info : vr.getAllErrorInfo()) {
                if (info.isError()) {
                    valid.removeIf(e -> e.getDataEntityIndex() == info.getDataEntityIndex());
                }
            }
        }
        if (!result.getValidateResult().isSuccess()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            try {
                p.beforeExecuteOperationTransaction(before);
            } catch (RuntimeException e) {
                LOG.error("operation " + opKey + " of " + entity + " failed before its transaction", e);
                return fail(result, e);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        data = before.getDataEntities();

        Map<String, Map<Long, Map<String, Object>>> snapshot = Store.get().snapshot();
        boolean outermost = autoCommit();
        Savepoint savepoint = DB.begin();
        Map<DynamicObject, String> statuses = new IdentityHashMap<>();
        for (DynamicObject o : data) {
            statuses.put(o, o.containsProperty("billstatus") ? o.getString("billstatus") : null);
        }
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            effect(entity, (String) opMeta.get("type"), (String) opMeta.get("status"), data, statuses);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
            }
            if (outermost) {
                DB.commit();
            }
        } catch (RuntimeException e) {
            LOG.error("operation " + opKey + " of " + entity + " failed", e);
            Store.get().restore(snapshot);
            DB.rollback(savepoint);
            if (outermost) {
                DB.commit();
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.rollbackOperation(new RollbackOperationArgs(opKey, data));
            }
            return fail(result, e);
        }
        for (DynamicObject o : data) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
            }
        } catch (RuntimeException e) {
            LOG.error("operation " + opKey + " of " + entity + " failed after its transaction", e);
            return fail(result, e);
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        result.addErrorInfo(new OperateErrorInfo("", e.getMessage(), ErrorLevel.Error, null));
        return result;
    }

    private static boolean autoCommit() {
        try {
            return DB.connection().getAutoCommit();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void effect(String entity, String type, String status, DynamicObject[] data, Map<DynamicObject, String> statuses) {
        if ("delete".equals(type)) {
            for (DynamicObject o : data) {
                Store.get().delete(entity, o.getPkValue());
            }
            return;
        }
        String newStatus = status != null ? status : STATUS.get(type);
        String enable = "enable".equals(type) ? "1" : "disable".equals(type) ? "0" : null;
        if (!"save".equals(type) && newStatus == null && enable == null) {
            return;
        }
        for (DynamicObject o : data) {
            if (o.containsProperty("billstatus") && (!statuses.containsKey(o) || Objects.equals(o.getString("billstatus"), statuses.get(o))) && (newStatus != null || o.getString("billstatus").isEmpty())) {
                o.set("billstatus", newStatus != null ? newStatus : "A");
            }
            if (enable != null && o.containsProperty("enable")) {
                o.set("enable", enable);
            }
            Store.get().save(o);
        }
    }

    private static List<?> list(Object v) {
        return v instanceof List ? (List<?>) v : List.of();
    }

    /** A class name, or {"class": name, "args": [...]} for a constructor with arguments (enum constants by name). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object create(Object spec) {
        String className = (String) (spec instanceof Map ? ((Map<?, ?>) spec).get("class") : spec);
        List<?> args = spec instanceof Map ? list(((Map<?, ?>) spec).get("args")) : List.of();
        try {
            for (Constructor<?> c : Class.forName(className).getDeclaredConstructors()) {
                if (c.getParameterCount() == args.size()) {
                    Object[] values = args.toArray();
                    for (int i = 0; i < values.length; i++) {
                        Class t = c.getParameterTypes()[i];
                        values[i] = t.isEnum() ? Enum.valueOf(t, (String) values[i]) : values[i];
                    }
                    return c.newInstance(values);
                }
            }
            throw new IllegalStateException("No constructor of " + className + " for " + args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
