/*
 * Holds the single shared mapping for the trip reimbursement bill; its six-argument construction
 * leaves every tax field key null.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * 差旅报销单的发票关联字段：费用明细为行程（tripentry）下的明细 entryentity
 */
public final class TripReimburseInvoiceMappingType {

    private static final InvoiceBillMappingType TYPE = new InvoiceBillMappingType("costcompany", "tripentry.entryentity",
            "orientryamount", "orientryappamount", "taxamount", "invoiceandexpense");

    private TripReimburseInvoiceMappingType() {
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return TYPE;
    }
}
