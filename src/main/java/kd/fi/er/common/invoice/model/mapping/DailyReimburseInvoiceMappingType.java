/*
 * Holds the single shared mapping for the daily reimbursement bill, with expense details in the
 * flat entry expenseentryentity and all eight tax field keys set.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * 日常报销单的发票关联字段
 */
public final class DailyReimburseInvoiceMappingType {

    private static final InvoiceBillMappingType TYPE = new InvoiceBillMappingType("costcompany", "expenseentryentity",
            "expenseamount", "expeapproveamount", "taxamount", "invoiceandexpense",
            "notaxamount", "approvetax", "deductibletax", "inoutamount", "price", "curprice", "offset", "expquotetype");

    private DailyReimburseInvoiceMappingType() {
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return TYPE;
    }
}
