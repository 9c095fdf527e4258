/*
 * Money helpers over bill data objects. They sum one field across entry rows, recompute each
 * expense row's local-currency amount and total it onto the bill header, and convert a single
 * amount by an exchange rate at a chosen precision.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额计算公共方法
 */
public final class AmountUtils {

    private AmountUtils() {
    }

    /** 分录各行某金额字段之和 */
    public static BigDecimal getEntryAmount(Collection<DynamicObject> entries, String amountKey) {
        // Starts from ZERO, so an empty entry collection yields 0 rather than null.
        return entries.stream().map(row -> row.getBigDecimal(amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 重算本位币金额：费用明细（expenseentryentity，没有时 entryentity）每行
     * currexpenseamount = expenseamount × exchangerate（两位小数），单据头 reimburseamount 为其合计。
     */
    public static void calcCurrTotalAmount(DynamicObject bill) {
        // Bills without an expenseentryentity property fall back to entryentity, and the same row
        // fields are read from whichever entry is chosen.
        String entry = bill.containsProperty("expenseentryentity") ? "expenseentryentity" : "entryentity";
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            // Each row is rounded to two places before it is added, so the header total equals the
            // sum of the stored row values; for example, 100 × 0.12345 = 12.34500 is stored as
            // 12.35.
            BigDecimal curr = row.getBigDecimal("expenseamount").multiply(row.getBigDecimal("exchangerate")).setScale(2, RoundingMode.HALF_UP);
            row.set("currexpenseamount", curr);
            total = total.add(curr);
        }
        bill.set("reimburseamount", total);
    }

    /** 原币金额折本位币：换算方式 "1" 为除以汇率，其他为乘以汇率，按精度四舍五入 */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal rate, int precision, String quoteType) {
        // Quote type "1" divides, so 100 at rate 8 with precision 2 gives 12.50. Any other value,
        // null included, multiplies, so 100 × 8 gives 800.00.
        return "1".equals(quoteType) ? amount.divide(rate, precision, RoundingMode.HALF_UP)
                : amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
