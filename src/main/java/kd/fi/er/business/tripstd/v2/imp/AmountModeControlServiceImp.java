/*
 * Checks a detail row's amount and distance against the standard found by getStandard. The amount
 * limit is the daily amount scaled by days and travelers.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 报销金额控制：明细金额 entryamount 超过标准金额（每人每天金额 × 天数 daycount（至少 1）× 出差人数（至少 1））为超标。
 */
public class AmountModeControlServiceImp implements ITripStandControlService {

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper detail) {
        // Without a standard the row is never over standard.
        DynamicObject std = getStandard(detail);
        if (std == null) {
            return false;
        }
        Object days = detail.getValueSafe("daycount");
        Object travelers = detail.getValueSafe("trip2travelers");
        // Travelers count only when stored as a collection. Otherwise the count is 0, which is
        // raised to 1 below.
        int persons = travelers instanceof DynamicObjectCollection ? ((DynamicObjectCollection) travelers).size() : 0;
        // For a standard of 300, daycount 2 and three travelers, the limit is 300 × 2 × 3 = 1800.
        // A missing or zero daycount counts as 1, so one traveler for such a row gets 300.
        BigDecimal limit = std.getBigDecimal("amount")
                .multiply(BigDecimal.valueOf(Math.max(days instanceof Number ? ((Number) days).intValue() : 0, 1)))
                .multiply(BigDecimal.valueOf(Math.max(persons, 1)));
        Object amount = detail.getValueSafe("entryamount");
        // Only a BigDecimal strictly above the limit counts, so 1800 against 1800 is not over and
        // a missing amount is never over.
        return amount instanceof BigDecimal && ((BigDecimal) amount).compareTo(limit) > 0;
    }

    /**
     * 里程超过标准里程 distance（大于 0）时的说明。
     */
    @Override
    public String getControlDistanceDes(DetailEntryDynamicObjectWrapper detail, String formId, Date endDate, BigDecimal distance) {
        DynamicObject std = getStandard(detail);
        // A standard distance of 0 or less means no distance limit. For example, a standard of 500
        // with a distance of 620.00 returns the text, and 500.00 returns null.
        if (std == null || distance == null || std.getBigDecimal("distance").signum() <= 0
                || distance.compareTo(std.getBigDecimal("distance")) <= 0) {
            return null;
        }
        return String.format(ResManager.loadKDString("里程%1$s公里（标准%2$s公里）", "AmountModeControlServiceImp_0", "fi-er-business"),
                distance.stripTrailingZeros().toPlainString(), std.getBigDecimal("distance").stripTrailingZeros().toPlainString());
    }
}
