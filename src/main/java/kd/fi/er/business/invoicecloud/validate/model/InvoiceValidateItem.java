/*
 * One validation message with its error level, fixed at construction.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 发票校验的一条提示及其级别
 */
public class InvoiceValidateItem {

    /**
     * Both fields are final, so an item cannot change after it is added to a result.
     */
    private final String message;
    private final ErrorLevel level;

    public InvoiceValidateItem(String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
