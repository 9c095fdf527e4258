/*
 * Requires every trip row of a bill to carry both a start date and an end date, with the start not
 * later than the end. It adds one message per failing trip.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务日期范围校验：每段行程须录入开始、结束日期，且开始日期不晚于结束日期。
 */
public class TripDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection trips = dataEntity.getDataEntity().getDynamicObjectCollection("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                DynamicObject trip = trips.get(i);
                Date start = trip.getDate("startdate");
                Date end = trip.getDate("enddate");
                // A missing date gets the first message and skips the order check, so the else
                // branch keeps one trip from getting both messages.
                if (start == null || end == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%s：请录入开始日期和结束日期。",
                            "TripDateValidator_0", "fi-er-opplugin"), i + 1));
                } else if (start.after(end)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%s：开始日期不能晚于结束日期。",
                            "TripDateValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
