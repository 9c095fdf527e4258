/*
 * Flags a detail row whose seat grade number is above the grade in the matching travel standard.
 */
package kd.fi.er.business.tripstd.v2.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * 座位等级控制：明细座位等级 expenseseatgrade 高于标准座位等级 seatgrade 为超标（等级数越大越高）。
 */
public class VehicleControlServiceImp implements ITripStandControlService {

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper detail) {
        DynamicObject std = getStandard(detail);
        Object grade = detail.getValueSafe("expenseseatgrade");
        // A missing standard or a blank grade on either side means no check.
        if (std == null || grade == null || StringUtils.isBlank(grade.toString()) || StringUtils.isBlank(std.getString("seatgrade"))) {
            return false;
        }
        // Grades compare as integers, e.g. detail 3 against standard 2 is over, while equal grades
        // are not.
        return Integer.parseInt(grade.toString()) > Integer.parseInt(std.getString("seatgrade"));
    }
}
