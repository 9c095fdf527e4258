/*
 * Handles submission of daily reimbursement bills in three stages. onPreparePropertys lists every
 * field the validators and the transaction step read, including the full field sets of the
 * invoice-entry and write-off helpers. onAddValidators always adds the general submit validator.
 * When the operation type is submit, it also adds a chain of currency, invoice, proxy tax,
 * over-apply, loan clearing, amount, payer account, expense item and bill pool validators. Inside
 * the transaction, beginOperationTransaction then zeroes the unpaid amounts on account rows that
 * have no receive amount, and runs the invoice tax amount check on each bill.
 */
package kd.fi.er.opplugin.daily.web;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.validator.BillPoolOverDescValidator;
import kd.fi.er.validator.CurrencyDisableSubmitValidator;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.LoanClearAmountSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.ReimBillOverApplySubmitValidator;
import kd.fi.er.validator.ReimburseBillSubmitValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ReimburseBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base implementation runs first, and then this class appends its keys to the same
        // list.
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("expenseentryentity");             //日常报销明细分录
        list.add("expenseamount");                  //费用金额
        list.add("entrycostdept");                  //费用承担部
        list.add("entrycostcompany");               //费用承担公司
        list.add("projecttype");                    //项目类型
        list.add("currexpenseamount");              //费用本次申请金额
        list.add("expeapproveamount");              //费用审批金额
        list.add("taxamount");                      //税额
        list.add("expenseitem");                    //费用项目
        list.add("expeapprovecurramount");          //费用本位币审批金额
        list.add("happendate");                     //发生日期
        list.add("entrycurrency");                  //币种
        list.add("reimburser");                     //报销人
        list.add("proxytax");                       //代垫税额
        list.add("writeofftype");                   //核销类型
        //本位币相关
        list.add("expquotetype");
        list.add("exchangerate");
        list.add("billstatus");                     //单据状态
        list.add("currency");                       //币种
        list.add("abovequota");                     //超定额
        list.add("org");                            //报销组织
        list.add("reimburseamount");                //归还金额
        list.add("writeoffmoney");                  //核销分录
        list.add("accloanamount");                  //已核销金额
        list.add("currloanamount");                 //借款金额
        list.add("payamount");                      //实付金额
        list.add("loanamount");                     //借款金额
        list.add("totalaccloanamount");             //已核销金额
        list.add("curraccloanamount");              //本次核销金额
        list.add("approveamount");                  //费用审批金额
        list.add("costcompany");                    //费用承担公司
        list.add("applier");                        //申请人
        list.add("ismultireimburser");              //多报销人
        list.add("reimctldept");                    //报销控制部门
        list.add("company");                        //报销控制公司
        list.add("noinvoice");                      //无真实票据(单据级别：是否无真实票据)
        list.add("deductibletax");                  //可抵扣进项税总金额
        list.add("invoiceno_entry");                //发票号码
        list.add("proxyamt");                       //代垫金额
        list.add("curproxyamt");                    //代垫金额(本位币)
        list.add("accountentry");                   //收款信息
        list.add("orireceiveamount");               //收款金额
        list.add("receiveamount");                  //本位币收款金额
        list.add("oriaccnotpayamount");             //待支付金额
        list.add("accnotpayamount");                //待支付本位币金额
        list.add("payer");
        list.add("reimbursecontrolcomany");         //报销控制公司
        list.add("writeoffapply");
        list.add("applycurrency");
        list.add("reimbursedamount");   //已关联报销金额
        list.add("reimbursedcurramount");
        //当前行对应的差异报销费用关联的“申请人维度下的费用结余”
        list.add("orgiexpebalanceamount");
        //当前行对应的“个人申请下的费用结余”
        list.add("expebalanceamount");
        list.add("invoiceitementry");//发票多维度分录
        list.add("itementryid");//多维度分录id
        list.add("excludeamount");//不含税金额
        list.add("invoiceitemtaxamout");//税额
        list.add("excludeamount");//不含税金额
        list.add("itemfrom");       //“明细来源” 用于区分到是发票明细还是报销费用明细
        // Dotted keys load the expense entry id and the invoice entry id held in each row of the
        // invoiceandexpense entry.
        list.add("invoiceandexpense.expenseentryid");
        list.add("invoiceandexpense.invoiceentryid");
        list.add("invoiceandexpense");
        list.add("automapinvoice");//是否自动关联发票
        list.add("ismapexpense");//是否自动关联费用
        list.add("taxamount_invoice");//单据头   实报全票确认价税合计

        list.add("personalinvoice");//单据头是否个税专票
        list.add("passverifybuyername");
        list.add("passverifybuyertaxno");

        // Every field name exposed by the invoice-entry and write-off field helpers is added in
        // bulk. LoanClearAmountSubmitValidator below is built from the same write-off helper
        // instance.
        list.addAll(InvoiceEntryfields.getInstance().getAllFiedName());
        list.addAll(DailyReimburseWriteOffFields.getInstance().getAllFiedName());
        // The person reimbursement control company field name is taken from ReimburseControlUtils
        // instead of a literal, so it follows whatever that utility returns.
        list.add(ReimburseControlUtils.getPersonReimCtlCompanyField());
        list.add("currency");
        list.add("needsuppleinvoice");
        list.add("expenseitem");
        list.add("writeoffapply");
        list.add("expenseitemfield");
        list.add("writeoffmoney");
        list.add("sourceexpenseitem");//报销费用明细费用项目
        list.add("sourceapplyentryid");//报销明细来源申请单分录id

        // The payer bank, payer type, casorg, payer and payer account of each account entry row
        // are loaded as dotted keys. dealAccountEntry relies on receiveamount and the two not-pay
        // amounts listed earlier.
        list.add("accountentry");
        list.add("accountentry.payerbank");
        list.add("accountentry.payertype");
        list.add("accountentry.casorg");
        list.add("accountentry.payer");
        list.add("accountentry.payeraccount");
    }

    @Override
    @SdkDeprecated
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // ReimburseBillSubmitValidator is added for every operation that uses this plugin, while
        // the validators in the block below need the operation type to be submit.
        e.addValidator(new ReimburseBillSubmitValidator());
        // operateMeta is the operation's metadata map. The comparison ignores case, so "Submit"
        // also matches, and a missing type gives null, which equalsIgnoreCase treats as not equal.
        if (StringUtils.equalsIgnoreCase((String) operateMeta.get("type"), "submit")) {
            e.addValidator(new CurrencyDisableSubmitValidator());
            e.addValidator(new ReimSubmitCheckInvoiceValidator());
            e.addValidator(new ReimSubmitCheckProxyTaxValidator());
            e.addValidator(new ReimBillOverApplySubmitValidator());
            e.addValidator(new LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields.getInstance()));
            e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
            e.addValidator(new ReimSubmitCheckAmountValidator());
            e.addValidator(new PayeraccountSubmitValidator());
            // getValidators returns the validators already registered, including any added by the
            // base class. ErBillCheckExpItemCanUseValidator is added only when no validator of
            // exactly that class is present, so it runs once. Because the match is on the exact
            // class, an instance of a subclass does not count as present.
            List<AbstractValidator> validators = e.getValidators();
            boolean noneMatch = validators.stream().noneMatch(validator -> validator.getClass() == ErBillCheckExpItemCanUseValidator.class);
            if (noneMatch) {
                e.addValidator(new ErBillCheckExpItemCanUseValidator());
            }
            // BillPoolOverDescValidator is always the last one added, after the conditional
            // expense item check.
            e.addValidator(new BillPoolOverDescValidator());
        }
        if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "saveapprove")) {

        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each bill goes through both steps in order within the transaction, so the zeroed not-pay
        // amounts are already in place when the tax check runs on that bill.
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dealAccountEntry(dataEntity);
            dealTaxAmountDifference(dataEntity);
        }
    }

    /**
     * 收款金额为空或为 0 时，将待支付金额(含本位币）置为 0
     */
    private void dealAccountEntry(DynamicObject dataEntity) {
        // Only rows whose receiveamount is null or numerically zero are changed. compareTo is used
        // so that 0.00 also counts as zero. For example, a row with 0.00 gets 0 in both
        // oriaccnotpayamount and accnotpayamount, while a row with 100 keeps its values.
        DynamicObjectCollection accpEntrys = dataEntity.getDynamicObjectCollection("accountentry");
        for (Iterator<DynamicObject> it = accpEntrys.iterator(); it.hasNext(); ) {
            DynamicObject accEntry = it.next();
            // 收款金额
            BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
            if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                accEntry.set("accnotpayamount", BigDecimal.ZERO);
            }
        }
    }

    private void dealTaxAmountDifference(DynamicObject dataEntity) {
        // The operation key and type are collected into a set, which holds one element when both
        // are equal; key submit and type submit give {submit}. That set, together with the daily
        // reimbursement invoice mapping type, is passed to InvoiceUtils.checkTaxAmount for the
        // bill.
        Set<String> operationInfo = Sets.newHashSet((String) operateMeta.get("key"), (String) operateMeta.get("type"));
        InvoiceUtils.checkTaxAmount(dataEntity, DailyReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);
    }
}
