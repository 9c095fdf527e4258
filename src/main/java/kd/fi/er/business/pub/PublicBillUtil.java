/*
 * Amount helpers for corporate payment bills.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对公单据公共方法
 */
public final class PublicBillUtil {

    private PublicBillUtil() {
    }

    /**
     * 计算未付金额：提交时尚无付款，费用明细各行的未付金额即其核定金额（本位币）。
     */
    public static void calNonpayAmount(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            // Overwrites every expense row, including any value already set.
            row.set("expnonpayamount", row.getBigDecimal("expeapprovecurramount"));
        }
    }

    /**
     * 带尾差比较：两数之差不超过尾差时视为相等（0），否则同 amount.compareTo(other)。
     */
    public static int compareWithTail(BigDecimal amount, BigDecimal other, BigDecimal tail) {
        // A difference equal to the tail counts as equal; e.g. 100.02 vs 100 with tail 0.05 gives
        // 0, while 100.12 vs 100 gives 1.
        return amount.subtract(other).abs().compareTo(tail) <= 0 ? 0 : amount.compareTo(other);
    }
}
