/*
 * Checks whether one trip segment of a travel reimbursement is backed by zero invoice value, by
 * matching detail invoice numbers to invoice rows.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交校验工具
 */
public final class TripReimburseSubmitValidateUtil {

    private TripReimburseSubmitValidateUtil() {
    }

    /**
     * 第 index 段行程的发票金额是否为 0：其明细发票号（invoiceno_entry）对应的发票分录（invoiceentry）价税合计 totalamount 之和。
     */
    public static boolean isInvoiceAmoutZero(DynamicObject bill, DynamicObjectCollection tripEntry, int index) {
        // Blank numbers are dropped, and the set removes duplicates among the details.
        Set<String> invoiceNos = tripEntry.get(index).getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("invoiceno_entry")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Each invoice row whose number is in the set is added once. For example, details A, A and
        // B with invoice rows A 100 and B -100 sum to 0.
        BigDecimal amount = bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(i -> invoiceNos.contains(i.getString("invoiceno")))
                .map(i -> i.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // signum treats 0.00 as zero. No matching invoice rows also gives true.
        return amount.signum() == 0;
    }
}
