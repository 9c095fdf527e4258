/*
 * Defines the travel-standard check for one detail row. Implementations supply calcOverStd, and
 * getStandard picks the matching er_tripstandard row for them. calcOutStdCtrl and
 * getControlDistanceDes give defaults that implementations may override.
 */
package kd.fi.er.business.tripstd.v2;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 差旅标准控制服务：按费用项目属性计算明细是否超标。
 * 差旅标准为 er_tripstandard 行：费用项目 expenseitem、地区 area（空为所有地区）、每人每天金额 amount、
 * 座位等级 seatgrade、里程 distance。
 */
public interface ITripStandControlService {

    /**
     * 明细是否不受差旅标准控制（明细的 useroutstdctrl）。
     */
    default boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper detail) {
        // Only a Boolean true exempts the row. A null or missing value means the row is
        // controlled.
        return Boolean.TRUE.equals(detail.getValueSafe("useroutstdctrl"));
    }

    /**
     * 明细是否超标。
     */
    boolean calcOverStd(DetailEntryDynamicObjectWrapper detail);

    /**
     * 里程超标的说明，未超标为 null。
     */
    default String getControlDistanceDes(DetailEntryDynamicObjectWrapper detail, String formId, Date endDate, BigDecimal distance) {
        // The default reports no distance excess, and only services that override it produce text.
        return null;
    }

    /**
     * 明细适用的差旅标准：费用项目相同，明细到达地（无则行程地区）的标准优先，其次所有地区的标准；没有为 null。
     */
    default DynamicObject getStandard(DetailEntryDynamicObjectWrapper detail) {
        // The destination trip2to takes priority. When it is empty or 0, the itinerary area is
        // used.
        Long area = ErCommonUtils.getPk(detail.getValueSafe("trip2to"));
        if (area == null || area == 0L) {
            area = ErCommonUtils.getPk(detail.getValueSafe("tripentryarea"));
        }
        DynamicObject general = null;
        for (DynamicObject std : QueryServiceHelper.query("er_tripstandard", "id,area,amount,seatgrade,distance",
                new QFilter[]{new QFilter("expenseitem", "=", ErCommonUtils.getPk(detail.getValueSafe("expenseitem")))})) {
            Long stdArea = ErCommonUtils.getPk(std.get("area"));
            // The first area-specific match returns at once. For example, rows (all areas, 100)
            // then (area 5, 300) give the 300 row for area 5 and the 100 row for area 7.
            if (stdArea != null && stdArea != 0L && stdArea.equals(area)) {
                return std;
            }
            // Only the first all-area row is kept as the fallback, so the query's row order
            // decides between several general rows.
            if ((stdArea == null || stdArea == 0L) && general == null) {
                general = std;
            }
        }
        // Null when the expense item has no rows, or only rows for other areas.
        return general;
    }
}
