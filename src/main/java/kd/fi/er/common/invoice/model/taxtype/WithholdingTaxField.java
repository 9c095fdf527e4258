/*
 * Immutable holder for the name of the base-currency withholding-tax field.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * 预提扣税分录的字段
 */
public class WithholdingTaxField {

    /** 预提扣税额（本位币） */
    public final String parentCurTaxAmount;

    public WithholdingTaxField(String parentCurTaxAmount) {
        this.parentCurTaxAmount = parentCurTaxAmount;
    }
}
