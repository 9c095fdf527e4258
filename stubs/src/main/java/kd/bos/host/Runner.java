/*
 * The host runner of the platform stand-in: runs one operation of one form on a data file, as a
 * user would from the form, and prints the operation result, the operations run (nested ones too)
 * and every entity row and SQL row the operation added, changed or deleted, as JSON.
 *   FORM OPERATION DATA.json [ID...]   the operation on the given bills (default: all of the form)
 *   import FORM ROWS.json              the form's import plug-in on the file's "rows"
 * The data file holds "context" (userId, orgId, userName, traceId), "entities" (rows per entity),
 * "tables" (rows per SQL table), "option" (operation variables) and "new" (bills of the form not
 * yet stored, run after the others).
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: FORM OPERATION DATA.json [ID...] | import FORM ROWS.json");
            System.exit(2);
        }
        JSONObject data = JSON.parseObject(Files.readString(Path.of(args[2]), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject out;
        if ("import".equals(args[0])) {
            out = runImport(args[1], data);
        } else {
            List<Object> ids = new ArrayList<>();
            for (int i = 3; i < args.length; i++) {
                ids.add(Long.parseLong(args[i]));
            }
            out = run(args[0], args[1], data, ids.toArray());
        }
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat));
    }

    /** Loads the data file into a fresh store and database. */
    public static void load(JSONObject data) {
        Store.get().reset();
        DB.reset();
        JSONObject ctx = data.getJSONObject("context");
        RequestContext rc = new RequestContext();
        if (ctx != null) {
            rc.setCurrUserId(ctx.getLongValue("userId"));
            rc.setOrgId(ctx.getLongValue("orgId"));
            rc.setUserName(Objects.toString(ctx.getString("userName"), ""));
            rc.setTraceId(Objects.toString(ctx.getString("traceId"), ""));
        }
        RequestContext.set(rc);
        if (data.getJSONObject("entities") != null) {
            Store.get().load(data.getJSONObject("entities"));
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object r : tables.getJSONArray(table)) {
                    Map<String, Object> row = ((JSONObject) r);
                    String cols = String.join(",", row.keySet());
                    String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
                    DB.execute(DBRoute.of("er"), "insert into " + table + " (" + cols + ") values (" + marks + ")", row.values().toArray());
                }
            }
        }
    }

    /** Runs an operation on a loaded data file and gives the result with its changes. */
    public static JSONObject run(String form, String op, JSONObject data, Object... ids) {
        load(data);
        Snapshot before = new Snapshot();
        List<Object> bills = new ArrayList<>(List.of(ids.length > 0 ? ids : Store.get().rows(form).keySet().toArray()));
        JSONArray fresh = data.getJSONArray("new");
        for (Object r : fresh == null ? List.of() : fresh) {
            bills.add(Store.get().toObject(Store.get().typeOf(form), (JSONObject) r));
        }
        OperationEngine.RUNS.clear();
        OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(op, form, bills.toArray(), option(data));
        return report(result, before);
    }

    static OperateOption option(JSONObject data) {
        OperateOption option = OperateOption.create();
        JSONObject vars = data.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    /** Runs the form's import plug-in on the file's rows and gives its log with the changes. */
    public static JSONObject runImport(String form, JSONObject data) {
        load(data);
        Snapshot before = new Snapshot();
        JSONObject out = new JSONObject(true);
        out.put("import", ImportRunner.run(form, data.getJSONArray("rows"), data.getJSONObject("option")));
        out.put("changes", before.changes());
        return out;
    }

    static JSONObject report(OperationResult result, Snapshot before) {
        JSONObject out = new JSONObject(true);
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        JSONArray messages = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject m = new JSONObject(true);
            m.put("bill", info instanceof kd.bos.entity.validate.ValidationErrorInfo
                    ? ((kd.bos.entity.validate.ValidationErrorInfo) info).getBillNo() : null);
            m.put("pk", info.getPkValue());
            m.put("level", info.getLevel());
            m.put("message", info.getMessage());
            messages.add(m);
        }
        out.put("messages", messages);
        out.put("successPkIds", result.getSuccessPkIds());
        out.put("operations", new JSONArray(new ArrayList<>(OperationEngine.RUNS)));
        out.put("views", new JSONArray(new ArrayList<>(Views.shown())));
        out.put("changes", before.changes());
        return out;
    }

    /** The store's rows and the database's rows at one moment, to tell what changed since. */
    static final class Snapshot {

        private final Map<String, Map<Long, Map<String, Object>>> rows = Store.get().snapshot();
        private final Map<String, Map<Object, Map<String, Object>>> tables = tables();

        JSONObject changes() {
            Views.clear();
            JSONObject out = new JSONObject(true);
            JSONObject entities = new JSONObject(true);
            Map<String, Map<Long, Map<String, Object>>> now = Store.get().snapshot();
            java.util.Set<String> names = new java.util.TreeSet<>(rows.keySet());
            names.addAll(now.keySet());
            for (String e : names) {
                JSONObject diff = diff(new LinkedHashMap<>(rows.getOrDefault(e, Map.of())), new LinkedHashMap<>(now.getOrDefault(e, Map.of())));
                if (!diff.isEmpty()) {
                    entities.put(e, diff);
                }
            }
            out.put("entities", entities);
            JSONObject sql = new JSONObject(true);
            Map<String, Map<Object, Map<String, Object>>> tablesNow = tables();
            for (String t : tablesNow.keySet()) {
                JSONObject diff = diff(new LinkedHashMap<>(tables.getOrDefault(t, Map.of())), new LinkedHashMap<>(tablesNow.get(t)));
                if (!diff.isEmpty()) {
                    sql.put(t, diff);
                }
            }
            out.put("tables", sql);
            return out;
        }

        private static <K> JSONObject diff(Map<K, Map<String, Object>> before, Map<K, Map<String, Object>> after) {
            JSONObject d = new JSONObject(true);
            JSONArray added = new JSONArray();
            JSONArray changed = new JSONArray();
            JSONArray deleted = new JSONArray();
            after.forEach((k, row) -> {
                Map<String, Object> old = before.get(k);
                if (old == null) {
                    added.add(row);
                } else if (!JSON.toJSONString(old).equals(JSON.toJSONString(row))) {
                    changed.add(row);
                }
            });
            before.forEach((k, row) -> {
                if (!after.containsKey(k)) {
                    deleted.add(row);
                }
            });
            if (!added.isEmpty()) {
                d.put("added", added);
            }
            if (!changed.isEmpty()) {
                d.put("changed", changed);
            }
            if (!deleted.isEmpty()) {
                d.put("deleted", deleted);
            }
            return d;
        }

        private static Map<String, Map<Object, Map<String, Object>>> tables() {
            Map<String, Map<Object, Map<String, Object>>> all = new TreeMap<>();
            List<String> names = DB.query(DBRoute.of("er"),
                    "select table_name from information_schema.tables where table_schema = 'PUBLIC'", null, rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
            for (String t : names) {
                all.put(t.toLowerCase(), DB.query(DBRoute.of("er"), "select * from " + t, null, Snapshot::rows));
            }
            return all;
        }

        private static Map<Object, Map<String, Object>> rows(ResultSet rs) throws java.sql.SQLException {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnName(i).toLowerCase(), v instanceof java.util.Date ? v.toString() : v);
                }
                rows.put(row.values().iterator().next(), row);
            }
            return rows;
        }
    }
}
