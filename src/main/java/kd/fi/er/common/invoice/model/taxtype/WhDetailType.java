/*
 * Maps each withholding-tax calculation basis code to the entry that holds its rows and to the
 * field for the withheld tax in base currency.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * 预提扣税的计算明细：按费用明细或按收款信息计算，各有其分录与税额字段
 */
public enum WhDetailType {

    EXPENSE("expense", "expenseentryentity", new WithholdingTaxField("whtaxcuramount")),
    ACCOUNT("account", "accountentry", new WithholdingTaxField("accwhtaxcuramount"));

    private final String code;
    private final String entryKey;
    private final WithholdingTaxField whTaxField;

    WhDetailType(String code, String entryKey, WithholdingTaxField whTaxField) {
        this.code = code;
        this.entryKey = entryKey;
        this.whTaxField = whTaxField;
    }

    /** 按编码取，未知编码为 null */
    public static WhDetailType of(String code) {
        // Linear search over the constants; a null or unmatched code returns null, because equals
        // is called on the constant's own code.
        for (WhDetailType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public WithholdingTaxField getWhTaxField() {
        return whTaxField;
    }
}
