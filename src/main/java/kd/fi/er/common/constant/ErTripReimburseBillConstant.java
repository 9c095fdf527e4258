/*
 * Maps each trip reimbursement settlement type to the code "1" or "2" stored on the bill.
 */
package kd.fi.er.common.constant;

/**
 * 差旅报销单常量
 */
public interface ErTripReimburseBillConstant {

    /** 结算方式：1 个人支付，2 月结 */
    enum SettlementType {
        PersonalPay("1"), MonthlySettlement("2");

        private final String value;

        SettlementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
