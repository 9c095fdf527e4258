package kd.fi.er.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;

/** Runs a form's operation through the host runner on data given as JSON text. */
public final class Host {

    private Host() {
    }

    public static JSONObject run(String form, String op, String data, Object... ids) {
        return Runner.run(form, op, JSON.parseObject(data, Feature.OrderedField), ids);
    }

    /** Runs a form's import plug-in on the data's "rows". */
    public static JSONObject runImport(String form, String data) {
        return Runner.runImport(form, JSON.parseObject(data, Feature.OrderedField));
    }

    /** The import's log, one "row: message" each. */
    public static String log(JSONObject result) {
        StringBuilder sb = new StringBuilder();
        for (Object m : result.getJSONObject("import").getJSONArray("log")) {
            sb.append(((java.util.Map<?, ?>) m).get("row")).append(": ").append(((java.util.Map<?, ?>) m).get("message")).append('\n');
        }
        return sb.toString();
    }

    /** The rows of an entity that the run added, changed or deleted. */
    public static JSONArray rows(JSONObject result, String entity, String kind) {
        JSONObject e = result.getJSONObject("changes").getJSONObject("entities").getJSONObject(entity);
        return e == null || e.get(kind) == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(e.get(kind)));
    }

    /** The messages of the run, one "bill: message" each. */
    public static String messages(JSONObject result) {
        StringBuilder sb = new StringBuilder();
        for (Object m : result.getJSONArray("messages")) {
            JSONObject o = (JSONObject) m;
            sb.append(o.getString("bill")).append(": ").append(o.getString("message")).append('\n');
        }
        return sb.toString();
    }

    /** A data file of samples/. */
    public static JSONObject sample(String name) throws java.io.IOException {
        return JSON.parseObject(java.nio.file.Files.readString(java.nio.file.Path.of("samples", name)), Feature.OrderedField);
    }

    /** The given fields of each row, space-separated, each row ended by ";". */
    public static String list(JSONArray rows, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (Object o : rows) {
            for (String k : keys) {
                sb.append(((JSONObject) o).getString(k)).append(k.equals(keys[keys.length - 1]) ? ";" : " ");
            }
        }
        return sb.toString();
    }
}
