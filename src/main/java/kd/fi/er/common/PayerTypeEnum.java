/*
 * Maps each payee type to the string value stored in the payertype field of the account entry.
 */
package kd.fi.er.common;

/**
 * 收款人类型（收款信息分录 payertype）
 */
public enum PayerTypeEnum {

    /** 个人收款人 */
    PAYER("er_payeer");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
