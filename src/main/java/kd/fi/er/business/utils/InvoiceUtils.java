/*
 * Checks invoice tax on expense bills. getRelatedInvoices follows the mapping's relation entry
 * from one expense row to the invoiceentry rows tied to it. On submit operations, checkTaxAmount
 * uses it to sum those invoices' totaltax and rejects the first row taxed above that sum. The file
 * also declares an enum of reimbursement bill kinds.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 单据发票公共方法
 */
public final class InvoiceUtils {

    private InvoiceUtils() {
    }

    /**
     * 费用明细行通过发票与费用关联分录关联的发票分录行
     */
    public static List<DynamicObject> getRelatedInvoices(DynamicObject bill, InvoiceBillMappingType mappingType, DynamicObject expenseEntry) {
        Object expenseId = expenseEntry.getPkValue();
        // Collects the invoice entry ids of relation rows that name this expense row's key; the
        // Set drops repeats when one invoice is related twice.
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(mappingType.relationEntryKey).stream()
                .filter(r -> r.getLong("expenseentryid") == ErCommonUtils.getPk(expenseId))
                .map(r -> r.getLong("invoiceentryid")).collect(Collectors.toSet());
        // Keeps the invoiceentry rows whose id is in that set, in the entry's own order.
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(i -> invoiceIds.contains(i.getLong("id"))).collect(Collectors.toList());
    }

    /**
     * 提交类操作时，关联发票的费用明细行税额不得大于其关联发票税额（totaltax）合计，否则中止操作
     */
    public static void checkTaxAmount(DynamicObject bill, InvoiceBillMappingType mappingType, Set<String> operationInfo) {
        // Only an operation set containing "submit" is checked; any other set returns without
        // reading the bill.
        if (!operationInfo.contains("submit")) {
            return;
        }
        List<DynamicObject> rows = mappingType.getAllExpenseEntityEntities(bill);
        for (int i = 0; i < rows.size(); i++) {
            List<DynamicObject> invoices = getRelatedInvoices(bill, mappingType, rows.get(i));
            BigDecimal invoiceTax = invoices.stream().map(v -> v.getBigDecimal("totaltax")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal tax = rows.get(i).getBigDecimal(mappingType.taxAmountKey);
            // Rows with no related invoice are never rejected. For example, an expense tax of
            // 13.00 against invoices of 6.00 and 5.00 fails with a sum of 11.00, while a tax of
            // 11.00 passes.
            if (!invoices.isEmpty() && tax.compareTo(invoiceTax) > 0) {
                // The row number in the message is 1-based, taken from the index in the mapping's
                // expense row list.
                throw new KDBizException(String.format("第%d行费用明细税额%s大于关联发票税额%s。", i + 1, tax.toPlainString(), invoiceTax.toPlainString()));
            }
        }
    }

    /**
     * 报销单据类型
     */
    public enum BillEntityType {
        DailyReimburse, PublicReimburse, TripReimburse
    }
}
