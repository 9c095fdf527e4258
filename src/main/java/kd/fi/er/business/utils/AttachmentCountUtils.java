/*
 * Reads a bill's invoice-attachment entry and tolerates bill types that lack it. It exposes the
 * entry's row count and its attachment numbers minus an exclusion set.
 */
package kd.fi.er.business.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据的发票附件（分录 invoiceattachinfo，附件号 attachno）
 */
public final class AttachmentCountUtils {

    private AttachmentCountUtils() {
    }

    public static long getInvoiceAttachmentCount(DynamicObject bill) {
        return attachments(bill).size();
    }

    /**
     * 发票附件号，去掉 removeSet 中的。
     */
    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject bill, Set<?> removeSet) {
        // Collects into a LinkedHashSet, so first-seen order is kept and duplicate numbers
        // collapse to one; the set can therefore be smaller than the count.
        return attachments(bill).stream().map(row -> row.getString("attachno"))
                .filter(no -> !removeSet.contains(no)).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    private static DynamicObjectCollection attachments(DynamicObject bill) {
        // A bill type with no invoiceattachinfo property gets an empty collection, so callers see
        // a count of 0 and an empty number set.
        return bill.getDynamicObjectType().getProperty("invoiceattachinfo") == null ? new DynamicObjectCollection()
                : bill.getDynamicObjectCollection("invoiceattachinfo");
    }
}
