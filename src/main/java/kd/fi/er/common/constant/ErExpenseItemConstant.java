/*
 * Groups expense-item constants; the nested enum maps each reimbursement amount control method to
 * the string stored in reimburseamountctlmethod.
 */
package kd.fi.er.common.constant;

/**
 * 费用项目常量
 */
public final class ErExpenseItemConstant {

    private ErExpenseItemConstant() {
    }

    /**
     * 报销额度控制方式（费用项目 reimburseamountctlmethod）
     */
    public enum ReimburseAmountCtlMethod {
        /** 按月控制 */
        Monthly("monthly"),
        /** 按季控制 */
        Quarterly("quarterly"),
        /** 按月累计控制 */
        Accumulative("accumulative");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        /**
         * Returns the stored code, e.g. Quarterly gives "quarterly".
         */
        public String getValue() {
            return value;
        }
    }
}
