/*
 * Usage status codes 0, 1 and 2; getValue returns the int.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云中发票的使用状态
 */
public enum InvoiceStatusEnum {
    /** 未使用 */
    unused(0),
    /** 已提交 */
    submitted(1),
    /** 已审核 */
    audited(2);

    private final int value;

    InvoiceStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
