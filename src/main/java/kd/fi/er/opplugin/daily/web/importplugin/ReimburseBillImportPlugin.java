/*
 * Completes and checks the rows of an imported daily reimbursement batch before the platform's
 * batch save runs. For each imported bill the head is filled first: the company reference gets its
 * numeric id copied into companyid, and the currency JSON object gets its amount precision. Both
 * are looked up by id or, when no id is given, by number. Then ReimburseBillImportHandle checks
 * the expense entries. It receives the same iterator that drives the loop, so it can drop the
 * current bill the way the base class's fail does.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ErBillBaseImportHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ReimburseBillImportHandle;

/**
 * 日常报销单导入：保存前逐行校验并补全费用明细。
 */
public class ReimburseBillImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowData, ImportLogger importLog) {
        // A single handle instance serves every row in the batch.
        ErBillBaseImportHandle handle = new ReimburseBillImportHandle();
        // An explicit iterator is used instead of a for-each loop, so the handle can call remove
        // on it in the middle of the loop without a ConcurrentModificationException.
        Iterator<ImportBillData> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            // The head is completed before the entries are handled. The boolean from
            // handleExpenseEntry is ignored; only removal through the iterator keeps a bill out of
            // the save.
            fillHead(data.getData());
            handle.handleExpenseEntry(data, iterator, importLog);
        }
        // By this point rowData holds only the bills that no handler removed.
        return super.save(rowData, importLog);
    }

    /**
     * 补全单头公司 id（companyid）与币别金额精度（currency.amtprecision），公司、币别按 id 或编码给出。
     */
    private static void fillHead(Map<String, Object> dataMap) {
        // find returns null when the company value is not a JSONObject or nothing matches. In that
        // case companyid is simply left unset.
        DynamicObject company = find("bos_org", "id", dataMap.get("company"));
        if (company != null) {
            dataMap.put("companyid", company.getLong("id"));
        }
        // Only amtprecision is selected. The cast below holds because find returns non-null only
        // when the currency value was a JSONObject.
        DynamicObject currency = find("bd_currency", "amtprecision", dataMap.get("currency"));
        if (currency != null) {
            ((JSONObject) dataMap.get("currency")).put("amtprecision", currency.getInt("amtprecision"));
        }
    }

    /**
     * Builds a single filter: it uses id when the JSON has one and falls back to number otherwise.
     * For example, {"id":100,"number":"A"} queries id = 100 and ignores the number. A JSON with
     * neither key queries number = null.
     */
    private static DynamicObject find(String entity, String selectFields, Object value) {
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) value;
        QFilter filter = json.get("id") != null ? new QFilter("id", "=", json.getLong("id")) : new QFilter("number", "=", json.getString("number"));
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, new QFilter[]{filter});
    }
}
