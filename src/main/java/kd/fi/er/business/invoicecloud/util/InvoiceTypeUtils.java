/*
 * Reads proforma invoice-type codes from bd_invoicetype.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票类型（bd_invoicetype）
 */
public final class InvoiceTypeUtils {

    private InvoiceTypeUtils() {
    }

    /**
     * 形式发票类型的编码。
     */
    public static Set<String> loadProformaInvoiceTypes() {
        // Queried on every call with no cache; duplicate numbers collapse in the Set, and no
        // proforma type gives an empty set.
        return QueryServiceHelper.query("bd_invoicetype", "number", new QFilter[]{new QFilter("isproforma", "=", true)})
                .stream().map(t -> t.getString("number")).collect(Collectors.toSet());
    }
}
