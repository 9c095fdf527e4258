/*
 * Prepares trip reimbursement bills for submission. It loads all fields plus the entry sequence
 * numbers, registers the submit validators, and then cleans and recomputes each bill in place
 * before the transaction. For every bill it drops zero-amount loan-clearing rows sourced from trip
 * requests, zeroes unpaid amounts on zero-receipt payee rows, removes empty expense rows and
 * renumbers the rest, checks tax amounts and sums the totals. Only after that per-bill loop does
 * it set the payable amount and the loan-clearing snapshots, so those read the already cleaned
 * collections.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.validator.AttachmentSubmitValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.SensetiveFieldSubmitValidator;
import kd.fi.er.validator.TripCardGridStandardValidator;
import kd.fi.er.validator.TripDateControlValidator;
import kd.fi.er.validator.TripReimburseLoanValidator;
import kd.fi.er.validator.TripReimburseSubmitValidator;
import kd.fi.er.validator.TripStandardValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

public class NewTripReimburseSubmitOp extends AbstractOperationServicePlugIn
        implements INewTripReimburseBillService {
    private static final Log logger = LogFactory.getLog(NewTripReimburseSubmitOp.class);

    /**
     * Adds every field of the bill plus the seq keys of both entry levels, so seq is present on
     * the nested expense rows that the before-transaction step renumbers.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("tripentry.seq");
    }

    /**
     * TripReimburseReqInterChangedValidator is referenced without an import, so it resolves to
     * this same package.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加出差报销单的提交校验器
        e.addValidator(new TripStandardValidator());// 出差标准
        e.addValidator(new TripReimburseSubmitValidator());
        e.addValidator(new TripReimburseLoanValidator());
        e.addValidator(new TripCardGridStandardValidator());// 卡片模式行程标准校验
        e.addValidator(new SameCurrencySubmitValidator());
        e.addValidator(new TripReimSubmitCheckInvoiceValidator());
        e.addValidator(new TripDateControlValidator());
        e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
        e.addValidator(new TripReimburseReqInterChangedValidator());
        e.addValidator(new SensetiveFieldSubmitValidator());// 校验敏感字段
        e.addValidator(new AttachmentSubmitValidator());// 提交校验附件
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Read once per operation; only the exact string "0" enables removal of zero trip-request
        // loan-clearing rows below, and any other value or null keeps them.
        String clearloanentry_of_tripreimbill =
                ErStdConfig.get("clearloanentry_of_tripreimbill");
        // Holds the operation key and type for the tax check; as a set, a key equal to the type
        // collapses to one element.
        Set<String> operationInfo = Sets.newHashSet((String) operateMeta.get("key"), (String) operateMeta.get("type"));
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Called first for each bill, ahead of every clean-up step below.
            CommonServiceHelper.executeRedundancyField(dynamicObject);
            // 参数为0时，删除金额为0且来源为行程申请单的冲借款行
            DynamicObjectCollection clearLoanEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
            // Rows are removed through the iterator, so the collection can shrink while it is
            // being walked.
            Iterator<DynamicObject> clearLoanIterator = clearLoanEntry.iterator();
            while (clearLoanIterator.hasNext()) {
                DynamicObject clearLoan = clearLoanIterator.next();
                BigDecimal clearLoanAmount = clearLoan.getBigDecimal("loanclearoriamount");
                boolean isTripReqBill =
                        Arrays.asList("er_tripreqbill_inter", "er_tripreqbill")
                                .contains(clearLoan.getString("srcbilltype"));
                // A null amount is treated like zero. Example: a row with amount 0 from
                // er_tripreqbill is removed when the config is "0", while a 0 row from another
                // source type, or any nonzero row, stays.
                if (null == clearLoanAmount || clearLoanAmount.compareTo(BigDecimal.ZERO) == 0) {
                    if ("0".equals(clearloanentry_of_tripreimbill) && isTripReqBill) {
                        clearLoanIterator.remove();
                    }
                }
            }
            // 收款金额为0的行，未付金额清零
            DynamicObjectCollection accpEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            Iterator<DynamicObject> accIterator = accpEntrys.iterator();
            while (accIterator.hasNext()) {
                DynamicObject accEntry = accIterator.next();
                BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
                // A null receive amount counts as zero, and both the original and the local unpaid
                // amount are cleared together so the two stay consistent.
                if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                    accEntry.set("accnotpayamount", BigDecimal.ZERO);
                }
            }
            // 行程费用明细：删除无发票号且金额为0的行（结算方式2除外），其余行重排序号
            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripEntry : tripEntrys) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> entrysIterator = entrys.iterator();
                // The counter restarts at 1 for each trip entry, so numbering is per trip and not
                // across the whole bill.
                int index = 1;
                while (entrysIterator.hasNext()) {
                    DynamicObject entry = entrysIterator.next();
                    BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    String settlementtype = entry.getString("settlementtype");
                    String entryInvoiceNo = entry.getString("invoiceno_entry");
                    // A row is removed only when all four hold: the zero-amount config flag is
                    // off, the settlement type is not "2", the invoice number is blank, and the
                    // amount is null or zero. Example: with the flag off, rows A(0, no invoice),
                    // B(50), C(0, invoice X) become B with seq 1 and C with seq 2. The flag is
                    // read again for every row.
                    if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill") // 行程费用是否允许金额为0
                            && !"2".equals(settlementtype) && StringUtils.isBlank(entryInvoiceNo)
                            && (null == entryAmount || entryAmount.compareTo(BigDecimal.ZERO) == 0)) {
                        entrysIterator.remove();
                    } else {
                        // seq and rowseq get the same value, and the counter advances only on kept
                        // rows, so the numbers have no gaps.
                        entry.set("seq", index);
                        entry.set("rowseq", index++);
                    }
                }
            }
            // 校验税额
            InvoiceUtils.checkTaxAmount(dynamicObject,
                    TripReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);
            // 冗余汇总金额信息
            sumAmountInfo(dynamicObject);
        }
        // 提交前处理待付金额及冲借款快照
        beforeSaveSubmitOperation(dataEntities);
    }

    /**
     * Sets the payable amount to the encash amount. When loan-clearing rows exist, it totals their
     * local-currency loanclearamount into checkloanamount and copies both currency amounts into
     * snapshot fields. Example: rows of 100 and 50 give checkloanamount 150. With no rows,
     * checkloanamount is left unchanged.
     */
    private void beforeSaveSubmitOperation(DynamicObject[] dataEntities) {
        for (DynamicObject dynamicObject : dataEntities) {
            // 待付=实报金额
            dynamicObject.set("notpayamount", dynamicObject.get("encashamount"));
            // 关联单据冲借款金额合计
            DynamicObjectCollection clearloanentrys = dynamicObject.getDynamicObjectCollection("clearloanentry");
            if (clearloanentrys.size() > 0) {
                BigDecimal checkloanamount = BigDecimal.ZERO;
                for (DynamicObject entry : clearloanentrys) {
                    BigDecimal loanclearamount = entry.getBigDecimal("loanclearamount");
                    checkloanamount = checkloanamount.add(loanclearamount);
                    // 关联借款单原币快照、关联借款单本位币快照
                    entry.set("snaploanclearoriamount", entry.getBigDecimal("loanclearoriamount"));
                    entry.set("snaploanclearamount", entry.getBigDecimal("loanclearamount"));
                }
                dynamicObject.set("checkloanamount", checkloanamount);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Arrays.stream(e.getDataEntities()).forEach(tripReimburseBill -> {});
    }
}
