/*
 * Chooses which id column of the invoice-expense relation entry is the grouping key and which is
 * the linked side; the two constants swap the same pair of fields.
 */
package kd.fi.er.common.invoice.model;

/**
 * 发票与费用关系的主视角：按哪一方的分录 id 分组，另一方为其关联
 */
public enum RelationMainView {
    /** 以费用明细为主 */
    VIEW_EXPENSE("expenseentryid", "invoiceentryid"),
    /** 以发票为主 */
    VIEW_INVOICE("invoiceentryid", "expenseentryid");

    private final String mainKey;
    private final String otherKey;

    RelationMainView(String mainKey, String otherKey) {
        this.mainKey = mainKey;
        this.otherKey = otherKey;
    }

    public String getMainKey() {
        return mainKey;
    }

    public String getOtherKey() {
        return otherKey;
    }
}
