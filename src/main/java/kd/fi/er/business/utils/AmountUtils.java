package kd.fi.er.business.utils;

import java.math.BigDecimal;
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
        return entries.stream().map(row -> row.getBigDecimal(amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
