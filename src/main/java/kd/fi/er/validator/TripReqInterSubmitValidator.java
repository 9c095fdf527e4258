/*
 * Lets a trip request change bill be submitted only when no other change bill of the same source
 * is in status B or C. Bills that do not match business type "2" are skipped, and each matching
 * bill costs one existence query.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;

/**
 * 出差申请变更单提交校验：同一原单已有其他已提交或审批中的变更单时不能提交。
 */
public class TripReqInterSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!TripReqInterUtil.matchTripReqBiztype(bill, "2")) {
                continue;
            }
            // The bill's own id is excluded so it can be submitted again. The query runs against
            // the bill's own entity type, so change bills of other types are not seen.
            QFilter filter = new QFilter("sourcebillid", "=", bill.getString("sourcebillid"))
                    .and("biztype", "=", "2").and("billstatus", "in", new String[]{"B", "C"}).and("id", "!=", bill.getPkValue());
            if (QueryServiceHelper.exists(bill.getDynamicObjectType().getName(), filter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("原单已有其他变更单在审批中，不能提交。",
                        "TripReqInterSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
