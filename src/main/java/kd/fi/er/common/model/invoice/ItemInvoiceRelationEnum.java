/*
 * Relation kinds whose declaration order encodes two flags.
 */
package kd.fi.er.common.model.invoice;

/**
 * 费用明细与发票的对应关系：一对一、一条费用对多张发票、多条费用对一张发票、多对多
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne, IsOneForN, IsNForOne, IsNForN;

    public static ItemInvoiceRelationEnum of(boolean manyExpenses, boolean manyInvoices) {
        // The index is the expense flag times two plus the invoice flag, e.g. of(true, false)
        // gives 2, IsNForOne; reordering the constants changes this mapping.
        return values()[(manyExpenses ? 2 : 0) + (manyInvoices ? 1 : 0)];
    }
}
