/*
 * Sets the head-level image-scan flag of a bill from the sources of its invoice entries.
 */
package kd.fi.er.business.invoicecloud.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;

/**
 * 单据头的发票相关状态
 */
public final class HeadInvoiceStatusUtil {

    private HeadInvoiceStatusUtil() {
    }

    /**
     * 是否需要扫描影像：有手工新增（纸质）的发票时为 1（需要），否则为 2（无需）。
     */
    public static void needScanSetting(DynamicObject bill) {
        // One manually added row is enough; an empty invoiceentry gives false.
        boolean paper = bill.getDynamicObjectCollection("invoiceentry").stream()
                .anyMatch(inv -> InvoiceFrom.ManualAdd.getValue().equals(inv.getString("invoicefrom")));
        // Written as the text "1" or "2", not as a boolean.
        bill.set("needimagescan", paper ? "1" : "2");
    }
}
