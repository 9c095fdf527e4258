/*
 * For each bill whose company has trip standards turned on under strict control, scans every trip
 * row for three over-standard flags. It adds one error per flagged trip that lists every kind of
 * cost that went over. Bills whose company has standards off, or uses a looser control level, are
 * skipped entirely.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

/**
 * 卡片模式行程标准校验：启用差旅标准且严格控制时，行程的交通（tripvehicleover）、住宿（tripaccommodationover）、
 * 补助（tripallowanceover）超标标记为是的不能提交。
 */
public class TripCardGridStandardValidator extends AbstractValidator {

    /**
     * Parallel to OVER_NAMES: the flag at index k is reported with the name at index k, so both
     * arrays must keep the same order and length.
     */
    private static final String[] OVER_FIELDS = {"tripvehicleover", "tripaccommodationover", "tripallowanceover"};
    private static final String[] OVER_NAMES = {"交通费", "住宿费", "补助"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long orgId = ErCommonUtils.getPk(bill.get("company"));
            // Both settings are looked up per bill by the company's primary key, so bills of
            // different companies in one batch can be treated differently.
            if (!SystemParamterUtil.isEnableTripStandard(orgId)
                    || SystemParamterUtil.getTripStandardControlLevel(orgId) != ControlMethodEnum.STRICT_CONTROL) {
                continue;
            }
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                List<String> overs = new ArrayList<>();
                for (int k = 0; k < OVER_FIELDS.length; k++) {
                    if (trips.get(i).getBoolean(OVER_FIELDS[k])) {
                        overs.add(OVER_NAMES[k]);
                    }
                }
                // Several flags on one trip merge into a single message. For example, trip 2 with
                // its vehicle and allowance flags set is reported as trip 2, with the two names
                // joined by the Chinese enumeration comma.
                if (!overs.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%1$s的%2$s超出差旅标准，不能提交。",
                            "TripCardGridStandardValidator_0", "fi-er-opplugin"), i + 1, String.join("、", overs)));
                }
            }
        }
    }
}
