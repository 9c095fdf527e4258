/*
 * Sources an invoice entry can have, each mapped to the text code stored in its invoicefrom field.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票来源（分录字段 invoicefrom 的值）
 */
public enum InvoiceFrom {
    /** 发票云 */
    InvoiceCloud("1"),
    /** 手工新增 */
    ManualAdd("2"),
    /** 邮件 */
    Email("3");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares stored text codes; a null or unknown code gives false.
     */
    public boolean equalsFrom(String from) {
        return value.equals(from);
    }
}
