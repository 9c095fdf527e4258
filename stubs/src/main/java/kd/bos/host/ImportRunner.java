/*
 * Part of the platform stand-in: runs a form's import plug-in (named in its metadata) on rows. As in
 * a file, a bill's entry rows stand side by side from the bill's first line, one line each; every
 * entry row gets its line as "rowNum".
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public final class ImportRunner {

    private ImportRunner() {
    }

    public static JSONObject run(String form, JSONArray rows, JSONObject option) {
        String cls = EntityMetadataCache.getDataEntityType(form).getImportPlugin();
        ImportContext ctx = new ImportContext(form);
        if (option != null) {
            ctx.getOption().putAll(option);
        }
        List<ImportBillData> data = new ArrayList<>();
        ImportEntityMapping mapping = new ImportEntityMapping(form);
        int line = 1;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject bill = rows.getJSONObject(i);
            int lines = 1;
            for (Object value : bill.values()) {
                if (value instanceof JSONArray) {
                    JSONArray entry = (JSONArray) value;
                    for (int k = 0; k < entry.size(); k++) {
                        if (entry.get(k) instanceof JSONObject) {
                            entry.getJSONObject(k).put("rowNum", line + k);
                        }
                    }
                    lines = Math.max(lines, entry.size());
                }
            }
            data.add(new ImportBillData(bill, line, line + lines - 1, mapping));
            line += lines;
        }
        ImportLogger logger = new ImportLogger();
        JSONObject out = new JSONObject(true);
        try {
            BatchImportPlugin plugin = cls == null ? new BatchImportPlugin()
                    : (BatchImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            plugin.setContext(ctx, data, logger);
            plugin.runImport();
        } catch (Throwable e) {
            out.put("error", String.valueOf(e));
        }
        out.put("log", logger.getMessages());
        out.put("failed", logger.getFailed());
        out.put("succeeded", logger.getSucceeded());
        return out;
    }
}
