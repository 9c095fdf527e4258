/*
 * Derives the grouping key of one trip detail from its expense item.
 */
package kd.fi.er.opplugin.amount.trip.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 明细的标准维度：费用项目，天数按维度汇总。
 */
class DimensionMonster {

    private final DynamicObject detail;

    DimensionMonster(DynamicObject detail) {
        this.detail = detail;
    }

    String getKey() {
        // Details that share an expense item get equal key strings.
        return String.valueOf(ErCommonUtils.getPk(detail.get("expenseitem")));
    }
}
