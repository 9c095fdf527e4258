/*
 * Adds to the inherited validators a check that the trip orders on each bill are not already
 * reimbursed. The bill's entity type decides which lookup runs, and the first message returned
 * fails that bill.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;

public class TripReimburseSaveOp extends TripBaseSubmitOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators registered by TripBaseSubmitOp and adds this check after them.
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject dynamicObject = billEntity.getDataEntity();
                    String message = null;
                    // Only the er_tripreimburse_cardgrid type uses getOrderExistReimInter; every
                    // other type uses getOrderExistReim.
                    if ("er_tripreimburse_cardgrid"
                            .equals(dynamicObject.getDynamicObjectType().getName())) {
                        message = TripNotReimbursedOrderUtil.getOrderExistReimInter(dynamicObject);
                    } else {
                        message = TripNotReimbursedOrderUtil.getOrderExistReim(dynamicObject);
                    }
                    // A non-null message fails the bill.
                    if (null != message) {
                        addErrorMessage(billEntity, message);
                    }
                }
            }
        });
    }
}
