/*
 * Validates and completes the expense entry rows of an imported reimbursement bill, working
 * directly on the import data map before the bill is built. It first checks the header flags, then
 * recomputes the multi-currency flag from the rows. For each row it checks the date, expense item,
 * reimburser and cost department/company, converts the amount into the header currency and fills
 * in derived amount and tax fields. The first invalid row reports a failure through the inherited
 * fail helper and stops with false. After every row passes, the sum of converted row amounts is
 * written to the header amount fields and true is returned.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单导入处理
 */
public class ReimburseBillImportHandle extends ErBillBaseImportHandle {

    /**
     * Returns false both for an empty entry array and for any failed check, but only failures go
     * through fail. Rows are checked and written in order, so rows before the failing one may
     * already have been changed in the map.
     */
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> itor, ImportLogger logger) {
        // The entity type name is passed to the expense item availability check, so availability
        // is judged per bill type.
        String entityName = data.getEntityMapping().getEntityType().getName();
        Map<String, Object> dataMap = data.getData();
        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        // The entry array is assumed to be present; only its emptiness is tested here.
        if (expenseEntry.isEmpty()) {
            return false;
        } else {
            // The imported value only has to be present. It is replaced further down by a value
            // computed from the rows.
            if (dataMap.get("iscurrency") == null) {
                this.fail(data.getStartIndex(), itor, logger, ResManager.loadKDString("请输入是否多币种。", "ReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]));
                return false;
            }

            if (dataMap.get("ismultireimburser") == null) {
                this.fail(data.getStartIndex(), itor, logger, ResManager.loadKDString("请输入是否多报销人。", "ReimburseBillImportHandle_23", "fi-er-opplugin", new Object[0]));
                return false;
            }

            // The flag decides whether each row may carry its own reimburser or always takes the
            // header applier.
            boolean isMultiReimburser = (Boolean) dataMap.get("ismultireimburser");
            // The show type drives all of the cost department and company handling below: 1 keeps
            // them on the header, 2 and 3 may copy the first row back to the header.
            int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long)  dataMap.get("companyid"));
            BigDecimal amount = new BigDecimal(0);

            int amountPrecision;
            boolean isCurrency = false;
            // A single row whose currency number differs from the header currency number makes the
            // bill multi-currency. For example, header CNY with rows CNY and USD gives true. Rows
            // with no currency never set the flag.
            for (int i = 0; i < expenseEntry.size(); ++i) {
                Map<String, Object> row = (Map) expenseEntry.get(i);
                if (row.get("entrycurrency") != null && dataMap.get("currency") != null && !((JSONObject) row.get("entrycurrency")).get("number").equals(((JSONObject) dataMap.get("currency")).get("number"))) {
                    isCurrency = true;
                }
            }
            dataMap.put("iscurrency", isCurrency);
            // All converted amounts are rounded to the header currency's amount precision, so the
            // header currency must be present at this point.
            amountPrecision = ((JSONObject) dataMap.get("currency")).getInteger("amtprecision");

            for (int i = 0; i < expenseEntry.size(); ++i) {
                Map<String, Object> row = (Map) expenseEntry.get(i);
                JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
                JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");
                // rowNum is the row's own index, used so that most row errors point at the
                // offending line rather than the bill start.
                int expIndex = (Integer) row.get("rowNum");
                SimpleDateFormat format;
                Date happendate;
                if (row.get("happendate") != null) {
                    format = new SimpleDateFormat("yyyy-MM-dd");

                    try {
                        happendate = format.parse(String.valueOf(row.get("happendate")));
                        // A date after the current moment is rejected unless the
                        // expense.hanppendDate.noControl setting is on. The time of day is
                        // compared too, because parse yields midnight.
                        if (happendate.after(new Date()) && !ErStdConfig.getBoolean("expense.hanppendDate.noControl")) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("费用发生日期不应该大于当前时间。", "ReimburseBillImportHandle_40", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } catch (ParseException e) {
                        this.fail(expIndex, itor, logger, ResManager.loadKDString("费用发生日期格式错误。", "ReimburseBillImportHandle_41", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }

                JSONObject expenseitem = (JSONObject) row.get("expenseitem");
                // A missing item or a blank number fails with the request to enter an item. A
                // number that is given is then checked for availability against this bill type.
                if (expenseitem != null && !StringUtils.isEmpty(expenseitem.getString("number"))) {
                    if (!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)) {
                        this.fail(expIndex, itor, logger, ResManager.loadKDString("费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。", "ReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } else {
                    this.fail(expIndex, itor, logger, ResManager.loadKDString("请输入费用项目。", "ReimburseBillImportHandle_24", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                //是否多报销人
                if(isMultiReimburser){
                    JSONObject jsonReimburser = (JSONObject) row.get("reimburser");
                    // An empty reimburser cell is not an error; the row simply takes the header
                    // applier.
                    if (jsonReimburser==null){
                        row.put("reimburser",dataMap.get("applier"));
                    }else {
                        String reimburserNumber = jsonReimburser.getString("number");
                        DynamicObject reimburser = ImportUtils.getUserByNumber(reimburserNumber);
                        if (reimburser == null) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("报销人不存在。", "ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                        // The company's scopeofmultireimburser parameter decides how far the
                        // reimburser may come from.
                        String value = (String)ErCommonUtils.getEMParameter((Long) dataMap.get("companyid"), "scopeofmultireimburser");
                        DynamicObjectCollection entryentity = reimburser.getDynamicObjectCollection("entryentity");
                        //本部门
                        if ("0".equals(value)){
                            boolean bool=false;
                            for (DynamicObject item : entryentity) {
                                DynamicObject dept = item.getDynamicObject("dpt");
                               if (dept.getString("number").equals(((JSONObject) dataMap.get("org")).getString("number"))){
                                   bool=true;
                               }
                            }
                            if (!bool){
                                this.fail(expIndex, itor, logger, ResManager.loadKDString("禁止导入非本部门人员。", "ReimburseBillImportHandle_21", "fi-er-opplugin", new Object[0]));
                                return false;
                            }
                        }
                        //本公司
                        if ("1".equals(value)){
                            boolean bool=false;
                            List<Long> companyid = new ArrayList<>();
                            companyid.add((Long) dataMap.get("companyid"));
                            // For the company scope, at least one of the user's departments must
                            // have a masterid among the organizations returned for the header
                            // company.
                            List<Long> allOrgList =
                                    OrgUnitServiceHelper.getAllSubordinateOrgs(1L,companyid,true);
                            for (DynamicObject item : entryentity) {
                                DynamicObject dept = item.getDynamicObject("dpt");
                                if (allOrgList.contains(dept.getLong("masterid"))){
                                    bool=true;
                                }
                            }
                            if (!bool){
                                this.fail(expIndex, itor, logger, ResManager.loadKDString("只能导入本公司人员。", "ReimburseBillImportHandle_25", "fi-er-opplugin", new Object[0]));
                                return false;
                            }
                        }

                        //全集团
                        if ("2".equals(value)){

                        }

                        // The enable check runs after the scope checks, so a disabled user outside
                        // the scope is reported as out of scope.
                        if (!reimburser.getBoolean("enable")) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("“报销人”被禁用。", "ReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                } else{
                    // When there is only one reimburser, every row is overwritten with the header
                    // applier, whatever the import gave.
                    row.put("reimburser",dataMap.get("applier"));
                }





                // These failures use the bill start index, not the row index.
                if (entryCostCompany != null) {
                    String costCompanyNumber = entryCostCompany.getString("number");
                    DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
                    if (costCompanyObject == null) {
                        this.fail(data.getStartIndex(), itor, logger, ResManager.loadKDString("分录中的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_18", "fi-er-opplugin", new Object[0]));
                        return false;
                    }

                    if (entryCostDept != null) {
                        String orgNumber = entryCostDept.getString("number");
                        DynamicObject entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);
                        // An empty list of selectable companies places no limit. Otherwise the
                        // row's company number has to be one of them.
                        List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(entrycostdeptdyn), (Long) dataMap.get("companyid"));
                        if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {
                            this.fail(data.getStartIndex(), itor, logger, ResManager.loadKDString("分录中的“费用承担公司”不在选择权限范围内。", "ErBillBaseImportHandle_20", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                }

                // Only a row that names its own cost department is resolved here, and only when
                // the department is not shown on the header. Every other row takes the header
                // department in the else branch.
                if (entryCostDept != null && entryCostDept.get("number") != null && costOrgShowTypes != 1) {
                    if (entryCostDept != null) {
                        String orgNumber = entryCostDept.getString("number");
                        DynamicObject costOrg = ImportUtils.getOrgByNumber(orgNumber);
                        if (costOrg == null) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("费用承担部门不存在。", "ReimburseBillImportHandle_37", "fi-er-opplugin", new Object[0]));
                            return false;
                        }

                        // The department's accounting organization is looked up and loaded. It is
                        // used only when the row gives no cost company of its own.
                        Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costOrg));
                        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[]{new QFilter("id", "=", companyID)});
                        // 如果分录上的费用承担公司为空时 使用部门的归属公司
                        if(entryCostCompany == null || entryCostCompany.get("number") == null){
                            row.put("entrycostcompany", ImportUtils.packageJsonObject(company));
                        }
                        JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                        // 显示方式为2时，以首行分录回填单头承担部门和公司
                        if(costOrgShowTypes == 2 && i == 0){
                            dataMap.put("costdept", row.get("entrycostdept"));
                            dataMap.put("costcompany", row.get("entrycostcompany"));
                        // 显示方式为3且单头承担公司为空时，以首行分录回填单头
                        }else if(costOrgShowTypes == 3 && costcompany == null && i == 0) {
                            dataMap.put("costdept", row.get("entrycostdept"));
                            dataMap.put("costcompany", row.get("entrycostcompany"));
                        }

                    }
                } else {
                    // The header department replaces the row's department, and the header company
                    // fills the row's company only when the row has none.
                    row.put("entrycostdept", dataMap.get("costdept"));
                    if(entryCostCompany == null || entryCostCompany.get("number") == null){
                        row.put("entrycostcompany", dataMap.get("costcompany"));
                    }
                }

                // 费用承担公司与部门在单头显示时，分录承担公司须不填或与单头承担公司一致
                if(costOrgShowTypes == 1){
                    JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                    // entryCostCompany is the value read before any defaulting, so only a company
                    // typed into the row is compared with the header.
                    if ( null != costcompany &&  null != entryCostCompany &&
                            !StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
                        this.fail(expIndex, itor, logger, ResManager.loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。", "ReimburseBillImportHandle_36", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }

                BigDecimal expenseOriAmount;
                BigDecimal exchangeRate;
                try {
                    // The amount must be a string that BigDecimal can parse. An empty or missing
                    // cell fails with the amount format message.
                    expenseOriAmount = new BigDecimal((String) row.get("expenseamount"));
                } catch (Exception e) {
                    this.fail(expIndex, itor, logger, ResManager.loadKDString("报销金额格式不正确。", "ReimburseBillImportHandle_26", "fi-er-opplugin", new Object[0]));
                    return false;
                }

                // A rate of 1 applies to single-currency bills and is the starting value for
                // multi-currency rows.
                exchangeRate = new BigDecimal(1);
                if (isCurrency) {
                    String exchangeRateStr = (String) row.get("exchangerate");
                    // A rate typed into a row with its own currency is used as given, and zero or
                    // negative values are rejected. Otherwise the row currency defaults to the
                    // header currency and the rate is looked up.
                    if (!StringUtils.isBlank(exchangeRateStr) && row.get("entrycurrency") != null) {
                        try {
                            exchangeRate = new BigDecimal(exchangeRateStr);
                            if (exchangeRate.compareTo(new BigDecimal(0)) <= 0) {
                                throw new IllegalArgumentException();
                            }
                        } catch (Exception e) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("汇率数据格式不正确。", "ReimburseBillImportHandle_27", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } else {
                        // entrycurrency 为空时， 取表单的币种
                        JSONObject entryCurrency = (JSONObject) row.get("entrycurrency");
                        if (entryCurrency == null || entryCurrency.getString("number") == null) {
                            row.put("entrycurrency", dataMap.get("currency"));
                        }

                        JSONObject jsonCompany = (JSONObject) dataMap.get("company");
                        final String currencyNumber = ((JSONObject) dataMap.get("currency")).getString("number");
                        final String entryCurrcyNumber = ((JSONObject) row.get("entrycurrency")).getString("number");

                        Date bizDate = null;
                        // A business date that is missing or already a Date is passed on as it is.
                        // Any other form is replaced by the current date.
                        if (dataMap.get("bizdate") == null || dataMap.get("bizdate") instanceof Date) {
                            bizDate = (Date) dataMap.get("bizdate");
                        } else {
                            bizDate = new Date();
                        }

                        // The rate from the row currency to the header currency is looked up for
                        // the header company, and the result is written back to the row as text.
                        exchangeRate = ImportUtils.getExchangeRate(entryCurrcyNumber, currencyNumber, jsonCompany.getString("number"), bizDate, row, 0);
                        row.put("exchangerate", exchangeRate.toString());
                    }
                } else {
                    // On a single-currency bill every row is forced to the header currency with
                    // rate 1, whatever was imported.
                    row.put("entrycurrency", dataMap.get("currency"));
                    row.put("exchangerate", "1");
                }

                String accQuoteType = (String) row.get("expquotetype");
                // Quote type "1" divides by the rate, and any other value multiplies. For 100 at
                // rate 7.0 with precision 2, type "1" gives 14.29 and the other types give 700.00.
                BigDecimal expenseAmount = StringUtils.equals("1", accQuoteType) ? expenseOriAmount.divide(exchangeRate, amountPrecision, RoundingMode.HALF_UP) : expenseOriAmount.multiply(exchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
                row.put("currexpenseamount", expenseAmount.toString());
                // The approved original amount keeps the unconverted value, while the approved and
                // current amounts hold the converted one.
                row.put("expeapproveamount", expenseOriAmount.toString());
                row.put("expeapprovecurramount", expenseAmount.toString());
                // The running header total sums converted amounts, not original ones.
                amount = amount.add(expenseAmount);

                // A row with no offset value counts as not deductible, and its deductible tax is
                // set to "0".
                boolean offset = (Boolean) row.getOrDefault("offset", Boolean.FALSE);
                BigDecimal deductibletax = new BigDecimal(0);
                if (offset) {
                    String deductibletaxeStr = (String) row.get("deductibletax");
                    if (StringUtils.isBlank(deductibletaxeStr)) {
                        row.put("deductibletax", "0");
                    } else {
                        try {
                            deductibletax = new BigDecimal(deductibletaxeStr);
                        } catch (Exception e) {
                            this.fail(expIndex, itor, logger, ResManager.loadKDString("可抵扣金额格式不正确。", "ReimburseBillImportHandle_39", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                } else {
                    row.put("deductibletax", "0");
                }

                // The entry amount is the original amount less the deductible tax, for example 100
                // - 6 = 94, and the price takes the same value.
                row.put("orientryamount", expenseOriAmount.subtract(deductibletax).toString());
                row.put("price", row.get("orientryamount"));
                // An imported tax amount is kept; only a missing one defaults to the deductible
                // tax.
                if (row.get("taxamount") == null) {
                    row.put("taxamount", deductibletax.toString());
                }
            }

            // All four header amounts receive the same total of converted row amounts, so no
            // payment or approval difference comes from the import.
            String amountStr = amount.toString();
            dataMap.put("reimburseamount", amountStr);
            dataMap.put("approveamount", amountStr);
            dataMap.put("notpayamount", amountStr);
            dataMap.put("payamount", amountStr);
            return true;
        }
    }
}
