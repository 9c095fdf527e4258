/*
 * Runs one er_allorderbill query per bill, matching oabillnum exactly to that bill's number. If
 * any rows come back, it adds an error listing their order numbers, joined by commas, together
 * with the operation name. DailyApplyCheckOrderValidator extends this class without changes.
 */
package kd.fi.er.validator.trip.dailybiz;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差申请单撤回、关闭、变更等操作前检查：已有按单据预订的商旅订单（er_allorderbill 的 oabillnum 为单据编号）时不允许操作
 */
public class TripReqCheckOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection orders = QueryServiceHelper.query("er_allorderbill", "ordernum",
                    new QFilter[]{new QFilter("oabillnum", "=", dataEntity.getBillNo())});
            if (!orders.isEmpty()) {
                // Numbers appear in the order the query returns them, and duplicates are kept.
                String orderNums = orders.stream().map(o -> o.getString("ordernum")).collect(Collectors.joining(","));
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已有商旅订单%s，不能%s。", "TripReqCheckOrderValidator_0",
                        "fi-er-opplugin", orderNums, getOperationName()));
            }
        }
    }
}
