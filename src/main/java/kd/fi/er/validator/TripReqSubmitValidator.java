/*
 * Rejects each trip request bill whose trip entry holds no rows, giving one message per bill.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 差旅申请单提交校验：至少录入一段行程。
 */
public class TripReqSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Only the row count matters, so a trip row left entirely blank still counts as a
            // trip.
            if (dataEntity.getDataEntity().getDynamicObjectCollection("tripentry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少录入一段行程。", "TripReqSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
