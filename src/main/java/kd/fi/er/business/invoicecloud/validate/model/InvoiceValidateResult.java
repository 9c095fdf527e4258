/*
 * Collects validation items in the order they are added; the check passes only when none were
 * added.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 发票校验结果：没有提示即为通过
 */
public class InvoiceValidateResult {

    private final List<InvoiceValidateItem> items = new ArrayList<>();

    /**
     * Any item, even a Warning, makes this false.
     */
    public boolean isPassed() {
        return items.isEmpty();
    }

    public List<InvoiceValidateItem> getItems() {
        // Returns the live list, so changes through it change the result.
        return items;
    }

    public InvoiceValidateResult add(String message, ErrorLevel level) {
        items.add(new InvoiceValidateItem(message, level));
        // Returns this so several adds can be chained.
        return this;
    }
}
