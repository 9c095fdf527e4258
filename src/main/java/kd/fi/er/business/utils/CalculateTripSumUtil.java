/*
 * Rolls trip amounts up in two levels. Each trip's amount and original-currency amount come from
 * its own detail rows, then the bill's tripamount is the sum over every trip.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅合计金额计算
 */
public final class CalculateTripSumUtil {

    private CalculateTripSumUtil() {
    }

    /**
     * 行程金额 tripamount、原币金额 triporiamount 取其明细 entryamount、orientryamount 之和；单据合计 tripamount 取各行程之和。
     * onlyTrip 不为空时只重算该行程。
     */
    public static void calculate(DynamicObject bill, DynamicObject onlyTrip) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            // This is an identity comparison, so onlyTrip must be the very row object from this
            // bill's tripentry collection. Other trips keep their stored amounts but still count
            // toward the bill total.
            if (onlyTrip == null || onlyTrip == trip) {
                trip.set("tripamount", sum(trip, "entryamount"));
                trip.set("triporiamount", sum(trip, "orientryamount"));
            }
            total = total.add(trip.getBigDecimal("tripamount"));
        }
        bill.set("tripamount", total);
    }

    private static BigDecimal sum(DynamicObject trip, String key) {
        // Sums the given key over the trip's own entryentity rows, starting from ZERO, so a trip
        // with no detail rows gets 0.
        return trip.getDynamicObjectCollection("entryentity").stream().map(e -> e.getBigDecimal(key)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
