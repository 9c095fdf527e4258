/*
 * Runs the submit operation for trip reimbursement bills. It names the properties to load,
 * registers the submit validators, and cleans each bill before the transaction. The cleanup
 * recomputes trip totals, drops empty clear-loan rows, zeroes unpaid amounts on accounts with
 * nothing to receive, and removes empty trip detail rows while renumbering the rest. It then
 * checks invoice tax. Only after every bill is cleaned does beforeSaveSubmitOperation copy the
 * loan amounts that remain and set the unpaid total. After the transaction, each bill is written
 * back to its trip request.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.opplugin.web.validator.tripreimbursebill.TripInvoiceMatchOrderValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.ReverseBillSubmitValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripDateControlValidator;
import kd.fi.er.validator.TripNoReimburseOrderValidator;
import kd.fi.er.validator.TripReimburseLoanValidator;
import kd.fi.er.validator.TripReimburseSubmitValidator;
import kd.fi.er.validator.TripStandardValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripReimburseSubmitOp extends TripBaseSubmitOp {

    private static final Log logger = LogFactory.getLog(TripReimburseSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The submit steps below read many of these keys, such as loanclearoriamount,
        // receiveamount, entryamount, invoiceno_entry, settlementtype and ordernum. A key dropped
        // from this list can leave the matching property off the loaded bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("formid");
        fieldKeys.add("amount");

        fieldKeys.add("rstartdate");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");

        fieldKeys.add("encashamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("payamount");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("applier");
        fieldKeys.add("applierpositionstr");
        fieldKeys.add("overdesc");
        fieldKeys.add("approveamount");
        fieldKeys.add("balanceamount");
        fieldKeys.add("isloan");
        fieldKeys.add("tripamount");
        fieldKeys.add("usedamount");
        fieldKeys.add("createtime");
        fieldKeys.add("tel");
        fieldKeys.add("creator");
        fieldKeys.add("triporiamount");
        fieldKeys.add("modifytime");
        fieldKeys.add("comment");
        fieldKeys.add("currency");
        fieldKeys.add("monthsettleamount");
        fieldKeys.add("rfirstto");
        fieldKeys.add("loanchecktype");
        fieldKeys.add("trippartneraccstdtype");
        fieldKeys.add("noinvoice");
        //差旅分录
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("tripentryarea");
        fieldKeys.add("tripexpenseitem");
        fieldKeys.add("tripcurrency");
        fieldKeys.add("traveler");
        fieldKeys.add("tripapporiamount");
        //行程分录
        fieldKeys.add("expenseitem");
        fieldKeys.add("entryamount");
        fieldKeys.add("entrycurrency");
        fieldKeys.add("orientryamount");
        fieldKeys.add("daycount");
        fieldKeys.add("caldaycount");
        fieldKeys.add("notaxamount");
        fieldKeys.add("taxrate");
        fieldKeys.add("taxamount");
        fieldKeys.add("exchangerate");
        fieldKeys.add("orientryappamount");
        fieldKeys.add("entryappamount");
        fieldKeys.add("expenseseatgrade");
        fieldKeys.add("tripstandardamount");
        fieldKeys.add("invoiceno_entry");
        fieldKeys.add("useroutstdctrl");
        fieldKeys.add("accsourceentryid");

        fieldKeys.add("accloanamount");
        fieldKeys.add("receiveamount");
        fieldKeys.add("lastaccloanamount");
        fieldKeys.add("accexchangerate");
        fieldKeys.add("payeraccount");
        fieldKeys.add("accountcurrency");
        fieldKeys.add("paymode");
        fieldKeys.add("payerbank");

        fieldKeys.add("accreimamount");
        fieldKeys.add("payer");
        fieldKeys.add("oriaccnotpayamount");
        fieldKeys.add("accnotpayamount");
        fieldKeys.add("reqaccountentryid");

        // 冲账信息分录
        fieldKeys.add("loancurrency");
        fieldKeys.add("iscurrency");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");

        fieldKeys.add("settlementtype");
        fieldKeys.add("isreimburse");
        fieldKeys.add("expcommitcomnum");
        fieldKeys.add("orderformid");

        // 快照字段
        fieldKeys.add("snaploanclearoriamount");
        fieldKeys.add("snaploanclearamount");
        fieldKeys.add("checkloanamount");
        fieldKeys.add("loanoribalanceamount");

        // 订单号
        fieldKeys.add("ordernum");
        // 序号
        fieldKeys.add("serialno_entry");

        fieldKeys.add("mulseatgrade");
        //发票号
        fieldKeys.add("invoiceno_entry");

        fieldKeys.add("tripexchangerate");
        fieldKeys.add("tripcurrency");
        fieldKeys.add("tripentry");
        fieldKeys.add("tripentrystatus");
        fieldKeys.add("tripentrysourceid");

        fieldKeys.add("travelers");
        fieldKeys.add("istravelers");
        fieldKeys.add("itemfrom");
        fieldKeys.add("excludeamount");
        fieldKeys.add("itementryid");
        fieldKeys.add("invoiceitemtaxamout");
        // 是否映射费用项目
        fieldKeys.add("ismapexpense");
        // 映射费用项目信息
        fieldKeys.add("mapexpenseinfo");


        // 发票来源
        fieldKeys.add("invoicefrom");
        fieldKeys.add("personalinvoice"); // 个人抬头发票
        fieldKeys.add("passverifybuyername");
        fieldKeys.add("passverifybuyertaxno");
        fieldKeys.add("ie_validatest");
        // 自动匹配发票标记
        fieldKeys.add("automapinvoice");

        // The invoiceandexpense subentry is requested together with its two dotted id keys, which
        // tie expense rows to invoice rows.
        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");
        fieldKeys.add("tripentry");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");

        fieldKeys.add("billno");
        fieldKeys.add("entryentity");
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");

        //供应商
        fieldKeys.add("provider");
        fieldKeys.add("clearloanentry");
        fieldKeys.add("loanclearoriamount");

        fieldKeys.add("payername");


        fieldKeys.add("writeoffapply");
        fieldKeys.add("applybillno");
        fieldKeys.add("billkind");

        //第二程
        fieldKeys.add("trip2from");
        fieldKeys.add("trip2to");
        fieldKeys.add("trip2startdate");
        fieldKeys.add("trip2enddate");
        fieldKeys.add("needsuppleinvoice");

        //发票分录字段
        fieldKeys.addAll(InvoiceEntryfields.getInstance().getAllFiedName());
        fieldKeys.add("isover");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("rowseq");
        fieldKeys.add("entryentity");
        fieldKeys.add("accountentry");
        fieldKeys.add("accountentry.payerbank");

        fieldKeys.add("tripvehicleamount");
        fieldKeys.add("tripvehicleover");
        fieldKeys.add("tripaccommodationamt");
        fieldKeys.add("tripaccommodationover");
        fieldKeys.add("tripallowanceamount");
        fieldKeys.add("tripallowanceover");
        fieldKeys.add("tripotheramount");
        fieldKeys.add("stdexpquotetype");
        fieldKeys.add("stdentrycurrency");
        fieldKeys.add("stdexchangerate");
        fieldKeys.add("billkind");

        fieldKeys.add("tripentryarea");
        fieldKeys.add("triparea");
    }

    @SdkDeprecated
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // All validators are registered on the event args. Each one checks the bills before
        // beforeExecuteOperationTransaction changes their entries.
        e.addValidator(new TripReimburseSubmitValidator());
        e.addValidator(new TripReimburseLoanValidator());
        e.addValidator(new TripStandardValidator());
        // 红冲校验
        e.addValidator(new ReverseBillSubmitValidator());
        // 币种校验
        e.addValidator(new SameCurrencySubmitValidator());
        // 发票校验
        e.addValidator(new TripReimSubmitCheckInvoiceValidator());

        e.addValidator(new TripNoReimburseOrderValidator());
        e.addValidator(new TripDateControlValidator());

        // 借款与收款币种唯一性校验
        e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
        // 发票匹配订单校验
        e.addValidator(new TripInvoiceMatchOrderValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The setting is read once per call and shared by every bill in the batch. The value "1"
        // keeps every clear-loan row whatever its amount.
        final String clearloanentry_of_tripreimbill = ErStdConfig.get("clearloanentry_of_tripreimbill");
        // Holds the operation key and the operation type, and is passed to
        // InvoiceUtils.checkTaxAmount. Because it is a set, a key equal to the type gives a single
        // element.
        Set<String> operationInfo = Sets.newHashSet((String) operateMeta.get("key"), (String) operateMeta.get("type"));
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // 计算差旅合计金额
            CalculateTripSumUtil.calculate(dynamicObject, null);
            DynamicObjectCollection clearLoanEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
            Iterator<DynamicObject> clearLoanIterator = clearLoanEntry.iterator();
            // 行程的集合，用于获取订单号
            DynamicObjectCollection tripentrys = dynamicObject.getDynamicObjectCollection("tripentry");
            // 订单关联的申请单号
            Set<String> oaBillNums = new HashSet<>();

            // The order lookup runs only when clear-loan rows exist, because oaBillNums is used
            // only to decide which of those rows to keep.
            if (!clearLoanEntry.isEmpty()) {
                Set<String> orderNums = new HashSet<>();
                for (int i = 0; i < tripentrys.size(); i++) {
                    DynamicObjectCollection entryEntitys = tripentrys.get(i).getDynamicObjectCollection("entryentity");
                    // Only single order numbers are collected. A value such as "A1,A2" contains a
                    // comma, so it is skipped and never queried.
                    entryEntitys.stream().filter(v -> StringUtils.isNotBlank(v.getString("ordernum")) && !v.getString("ordernum").contains(",")).forEach(v -> orderNums.add(v.getString("ordernum")));
                }
                if (!orderNums.isEmpty()) {
                    // All collected order numbers are resolved in one query against
                    // er_allorderbill. Each non-blank oabillnum found becomes a loan bill number
                    // that must be kept.
                    DynamicObjectCollection query = QueryServiceHelper.query("er_allorderbill", "ordernum,oabillnum", new QFilter[]{new QFilter("ordernum", "in", orderNums)});
                    query.stream().filter(v -> StringUtils.isNotBlank(v.getString("oabillnum"))).forEach(v -> oaBillNums.add(v.getString("oabillnum")));
                }
            }
            // A row is kept if any one of three conditions holds. Example: amount 0, setting not
            // "1", and a loanbillno that no order references, so the row is removed. The same row
            // is kept if its amount is 20.
            while (clearLoanIterator.hasNext()) {
                DynamicObject clearLoan = clearLoanIterator.next();
                // 冲账金额
                BigDecimal clearLoanAmount = clearLoan.getBigDecimal("loanclearoriamount");
                // 借款单号
                String loanbillno = clearLoan.getString("loanbillno");
                // 冲账金额为空或0、未开启参数且不是订单关联单据时移除
                if ((null != clearLoanAmount && clearLoanAmount.compareTo(BigDecimal.ZERO) != 0) || "1".equals(clearloanentry_of_tripreimbill) || oaBillNums.contains(loanbillno)) {
                    continue;
                }
                // Rows are removed through the iterator so the loop over the same collection stays
                // valid.
                clearLoanIterator.remove();
            }

            // 收款金额为空或0时未付款金额清零
            DynamicObjectCollection accpEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            Iterator<DynamicObject> accIterator = accpEntrys.iterator();
            while (accIterator.hasNext()) {
                DynamicObject accEntry = accIterator.next();
                BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
                if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                    accEntry.set("accnotpayamount", BigDecimal.ZERO);
                }
            }

            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");

            for (DynamicObject tripEntry : tripEntrys) {
                // 行程下面的行程分录
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> entrysIterator = entrys.iterator();
                // Numbering restarts at 1 for each trip entry, so seq values are local to their
                // parent trip.
                int index = 1;
                while (entrysIterator.hasNext()) {
                    DynamicObject entry = entrysIterator.next();
                    BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    String entInvoice = entry.getString("invoiceno_entry");
                    String settlementType = entry.getString("settlementtype");
                    // A row is removed only when all four conditions hold: the setting is off,
                    // there is no invoice number, the amount is null or zero, and the settlement
                    // type is not monthly. Example: a row with amount 0, no invoice and a
                    // non-monthly settlement type is removed, but the same row marked as monthly
                    // settlement is kept and numbered.
                    if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill") && StringUtils.isBlank(entInvoice) && (null == entryAmount || entryAmount.compareTo(BigDecimal.ZERO) == 0) && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlementType)) {
                        // 未开启参数、无发票号、金额为空或0且非月结时移除行
                        entrysIterator.remove();
                    } else {
                        // The seq and rowseq fields get the same value, and index advances only
                        // after rowseq. Example: rows with amounts 0, 50 and 20, where the first
                        // is removed, leave the other two numbered 1 and 2.
                        entry.set("seq", index);
                        entry.set("rowseq", index++);
                    }
                }
            }
            // 发票税额判断
            InvoiceUtils.checkTaxAmount(dynamicObject, TripReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);
        }
        // Called after the loop over all bills, so the snapshots and checkloanamount cover only
        // the clear-loan rows that survived pruning.
        this.beforeSaveSubmitOperation(dataEntities);
    }

    /**
     * 提交前设置未付款金额并记录冲账金额快照
     */
    private void beforeSaveSubmitOperation(DynamicObject[] dataEntities) {

        for (DynamicObject dynamicObject : dataEntities) {
            // 未付款金额默认等于实报金额
            dynamicObject.set("notpayamount", dynamicObject.get("encashamount"));
            // 冲账信息的金额作一份快照
            DynamicObjectCollection clearloanentrys = dynamicObject.getDynamicObjectCollection("clearloanentry");
            // 冲账信息为空直接跳过
            if (clearloanentrys.size() > 0) {
                // The total is built from loanclearamount, not loanclearoriamount. Example: rows
                // of 100 and 50 give checkloanamount 150. When a bill has no clear-loan rows,
                // checkloanamount keeps whatever value it already had.
                BigDecimal checkloanamount = BigDecimal.ZERO;
                for (DynamicObject entry : clearloanentrys) {
                    // 冲账金额合计
                    BigDecimal loanclearamount = entry.getBigDecimal("loanclearamount");
                    checkloanamount = checkloanamount.add(loanclearamount);
                    // Each row keeps a copy of both its original-currency and local-currency clear
                    // amounts, taken at submit time.
                    entry.set("snaploanclearoriamount", entry.getBigDecimal("loanclearoriamount"));
                    entry.set("snaploanclearamount", entry.getBigDecimal("loanclearamount"));
                }
                dynamicObject.set("checkloanamount", checkloanamount);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Each bill in the operation is written back to the trip request separately, with the same
        // fixed flag arguments every time.
        Arrays.asList(e.getDataEntities()).forEach(tripReimburseBill -> {
            // 回写出差申请单
            ReverseBillServiceHelper.writeTripreqbillFromTripreimbursebill(tripReimburseBill, false, true, false, false);
        });
    }
}
