/*
 * Stand-in for the platform's batch import plug-in: importData() hands all rows to save(), whose
 * own work here is to store each row that reaches it as a record of the form (a field given as
 * an object with "id" or "number" refers to that base data record, an entry as a list of rows)
 * and log the row as done.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;
    private List<ImportBillData> rows = new ArrayList<>();
    private ImportLogger logger = new ImportLogger();

    /** Called by the host before importData(). */
    public void setContext(ImportContext ctx, List<ImportBillData> rows, ImportLogger logger) {
        this.ctx = ctx;
        this.rows = rows;
        this.logger = logger;
    }

    protected void importData() throws Throwable {
        save(rows, logger);
    }

    public void runImport() throws Throwable {
        importData();
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        DynamicObjectType type = Store.get().typeOf(ctx.getBillFormId());
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowDatas) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, row.getData());
            Store.get().save(obj);
            ids.add(obj.getPkValue());
            logger.log(row.getStartIndex(), "saved " + obj.getPkValue()).success();
        }
        return ApiResult.success(ids);
    }

    /** Sets the fields the row names ("x.id" sets base data x by its key), entry rows in turn. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> data) {
        DynamicObjectType type = obj.getDynamicObjectType();
        data.forEach((k, v) -> {
            String f = k.endsWith(".id") ? k.substring(0, k.length() - 3) : k;
            if (type.getProperty(f) instanceof EntryProp && v instanceof List) {
                for (Object r : (List<Object>) v) {
                    fill(obj.getDynamicObjectCollection(f).addNew(), (Map<String, Object>) r);
                }
            } else if (obj.containsProperty(f)) {
                obj.set(f, reference(type, f, v));
            }
        });
    }

    private static Object reference(DynamicObjectType type, String key, Object v) {
        if (!(v instanceof JSONObject) || !(type.getProperty(key) instanceof BasedataProp)) {
            return v;
        }
        JSONObject ref = (JSONObject) v;
        if (ref.containsKey("id")) {
            return ref.get("id");
        }
        String entity = ((BasedataProp) type.getProperty(key)).getBaseEntityId();
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter[]{new QFilter("number", "=", ref.get("number"))});
        return found;
    }
}
