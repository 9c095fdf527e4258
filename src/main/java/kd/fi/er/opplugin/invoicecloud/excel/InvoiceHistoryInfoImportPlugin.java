/*
 * Batch import of historical invoice rows. save runs each row through validate, and any row that
 * gets a message back is logged, counted as failed and dropped before the remaining rows go to the
 * parent save. validate checks the date format and looks up the bill by number to fill in its
 * currency. It then checks the tax rate, and the invoice code and number for presence, duplicates
 * and length by invoice type. Rows that pass have some text fields cut to fixed maximum lengths in
 * place, so the saved data is the changed map.
 */
package kd.fi.er.opplugin.invoicecloud.excel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class InvoiceHistoryInfoImportPlugin  extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        // A raw iterator is used so a failing row can be removed during the loop without a
        // concurrent modification error.
        Iterator iterator = rowDatas.iterator();
        while(iterator.hasNext()){
            ImportBillData rowData = (ImportBillData)iterator.next();
            String errMsg = validate(rowData, option);
            if(StringUtils.isNotEmpty(errMsg)){
                logger.log(rowData.getStartIndex(),errMsg);
                logger.fail();
                iterator.remove();
            }
        }
        return super.save(rowDatas, logger);
    }

    /**
     * Returns an empty string when the row passes, otherwise the first failing localized message;
     * the checks run in a fixed order and stop at the first failure. A row with no data counts as
     * passing.
     */
    private String validate(ImportBillData billData, Map<String,Object> option) {
        JSONObject data = billData.getData();
        if(data == null){
            return  "";
        }
        if (!validDate(String.valueOf(data.get("invoicedate")))) {
            return ResManager.loadKDString("日期格式不正确;", "InvoiceHistoryInfoImportPlugin_0", "fi-er-opplugin", new Object[0]);
        }
        // 数据构造
        Object billno = data.get("billno");

        String billType = (String) data.get("billtype");
        QFilter billnoFilter = new QFilter("billno","=",billno);
        // The bill is looked up in the entity named by the row's billtype; only the first match's
        // currency is used.
        DynamicObjectCollection billColl = QueryServiceHelper.query(billType,"id,currency",new QFilter[]{billnoFilter});
        if(billColl.size() == 0){
            return ResManager.loadKDString("单据编号不存在;", "InvoiceHistoryInfoImportPlugin_1", "fi-er-opplugin", new Object[0]);
        }
        Object currency = billColl.get(0).get("currency");
        // currency.id and count are written into the row so they are saved along with it, even
        // though later checks may still reject the row.
        data.put("currency.id",currency);
        data.put("count",1);
        // A missing tax rate becomes "-1", which passes the integer check and then fails the range
        // check because -1 < 0; a blank or non-numeric one fails the integer check.
        Object rawTaxRate = data.getOrDefault("taxrate_invoice", "-1");

        // 导入的数据taxrate_invoice可能是字符串
        Double taxrate_invoice;
        try {
            taxrate_invoice = Double.parseDouble(String.valueOf(rawTaxRate));
        } catch (NumberFormatException e) {
            return ResManager.loadKDString("税率是范围[0,100]的整数。", "InvoiceHistoryInfoImportPlugin_2", "fi-er-opplugin", new Object[0]);
        }

        // Rejects fractional rates: 13.5 gives intValue 13, which differs from 13.5, while 13.0
        // passes.
        if(taxrate_invoice.intValue() != taxrate_invoice.doubleValue()) {
            return ResManager.loadKDString("税率是范围[0,100]的整数。", "InvoiceHistoryInfoImportPlugin_2", "fi-er-opplugin", new Object[0]);
        }

        if(taxrate_invoice < 0 || taxrate_invoice > 100){
            return ResManager.loadKDString("税率范围应为[0,100]，请修改。", "InvoiceHistoryInfoImportPlugin_3", "fi-er-opplugin", new Object[0]);
        }
        String importType = (String) option.get("importtype");
        String invoicetype = (String) data.get("invoicetype");
        // These invoice types must carry both an invoice code and an invoice number.
        List<String> invoiceTypes = Lists.newArrayList(new String[]{"4", "1", "3", "5", "15"});
        boolean valueAddInvoice = invoiceTypes.contains(invoicetype);

        // A missing code or number becomes an empty string, so the later length checks see ""
        // rather than null.
        String invoicecode = (String) data.getOrDefault("invoicecode","");
        String invoiceno = (String) data.getOrDefault("invoiceno","");
        // The duplicate check runs only when the import type is "new". It rejects a row when an
        // er_invoiceinforptbill record already has the same code, number and bill number, reusing
        // the bill number filter.
        if(valueAddInvoice && ("new").equals(importType)){
            QFilter invoicecodeFilter = new QFilter("invoicecode","=",invoicecode);
            QFilter invoicenoFilter = new QFilter("invoiceno","=",invoiceno);
            DynamicObject invoiceInfo = QueryServiceHelper.queryOne("er_invoiceinforptbill", "id", new QFilter[]{invoicecodeFilter,invoicenoFilter, billnoFilter});
            if(invoiceInfo != null){
                return ResManager.loadKDString("“发票号码”、“发票代码”、“单据编号”都相同，请至少修改一项。", "InvoiceHistoryInfoImportPlugin_4", "fi-er-opplugin", new Object[0]);
            }
        }
        if(valueAddInvoice && (StringUtils.isBlank(invoicecode) || StringUtils.isBlank(invoiceno))){
            return ResManager.loadKDString("“发票代码”和“发票号码”不能为空。", "InvoiceHistoryInfoImportPlugin_5", "fi-er-opplugin", new Object[0]);
        }
        // 数电发票不校验发票代码长度，发票号码最长20
        List<String> digitalInvoiceTypes = Lists.newArrayList(new String[]{"26", "27", "28", "29", "72", "83", "84"});
        // A comma-separated config value extends the built-in digital type list; parts are
        // trimmed, so "30, 31" adds "30" and "31".
        String digitalInvoiceTypesStr = ErStdConfig.get("DigitalInvoiceTypes");
        if (digitalInvoiceTypesStr != null && !digitalInvoiceTypesStr.isEmpty()) {
            digitalInvoiceTypes.addAll(Arrays.asList(digitalInvoiceTypesStr.trim().split("\\s*,\\s*")));
        }
        boolean isDigitalInvoice = digitalInvoiceTypes.contains(invoicetype);
        int invoicecode_len = 12;
        // The code length limit applies only to non-digital types; digital invoices skip it
        // entirely.
        if (!isDigitalInvoice && invoicecode != null && invoicecode.length() > invoicecode_len){
            return ResManager.loadKDString("发票代码超长，长度最多12。", "InvoiceHistoryInfoImportPlugin_6", "fi-er-opplugin", new Object[0]);
        }
        int invoiceno_len = 12;
        // A 20-character number passes for type "26" (limit 20) but fails for type "1" (limit 12).
        if (isDigitalInvoice) {
            invoiceno_len = 20;
        }

        if (invoiceno != null && invoiceno.length() > invoiceno_len){
            if (isDigitalInvoice) {
                return ResManager.loadKDString("发票号码超长，长度最多20。", "EM-D-748587", "fi-er-opplugin", new Object[0]);
            } else {
                return ResManager.loadKDString("发票号码超长，长度最多12。", "InvoiceHistoryInfoImportPlugin_7", "fi-er-opplugin", new Object[0]);
            }
        }

        // Truncation happens only after every check has passed, so rejected rows are never altered
        // by it.
        subStr(data, "goodsname", 100);
        subStr(data, "buyerorgname", 255);
        subStr(data, "makeoutcompname", 255);
        subStr(data, "passengername", 80);
        return "";
    }

    /**
     * Cuts a string field to at most length characters in place, e.g. a 120-character goodsname
     * keeps its first 100. A missing or null field is left unchanged.
     */
    private void subStr(Map<String, Object> data, String prop, int length) {
        String value = (String) data.getOrDefault(prop, "");
        if (value != null && value.length() > length){
            data.put(prop, value.substring(0, length));
        }
    }

    /**
     * A new SimpleDateFormat is built on each call, and any ParseException turns into false rather
     * than an error.
     */
    public static boolean validDate(String date){
        boolean convertSuccess = true;
        // 指定日期格式
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // 设置lenient为false.
            // 否则SimpleDateFormat会比较宽松地验证日期，比如2007/02/29会被接受，并转换成2007/03/01
            format.setLenient(false);
            format.parse(date);
        } catch (ParseException e) {
            // 如果throw java.text.ParseException，就说明格式不对
            convertSuccess = false;
        }
        return convertSuccess;
    }

}
