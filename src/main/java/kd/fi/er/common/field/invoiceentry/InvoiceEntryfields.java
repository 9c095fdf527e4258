/*
 * Singleton listing the invoice entry key followed by its field keys.
 */
package kd.fi.er.common.field.invoiceentry;

import java.util.Arrays;
import java.util.List;

/**
 * 发票分录（invoiceentry）字段
 */
public final class InvoiceEntryfields {

    private static final InvoiceEntryfields INSTANCE = new InvoiceEntryfields();

    private InvoiceEntryfields() {
    }

    public static InvoiceEntryfields getInstance() {
        return INSTANCE;
    }

    /**
     * 发票分录及其字段
     */
    public List<String> getAllFiedName() {
        // Arrays.asList builds a fixed-size list on each call, so set works but add or remove
        // throws.
        return Arrays.asList("invoiceentry", "invoiceno", "totalamount", "totaltax", "invoicecurrency",
                "buyername", "buyertaxno", "ispool", "billingpoolid");
    }
}
