/*
 * The default sumAmountInfo delegates entirely to CalculateTripSumUtil.calculate; implementations
 * may override it.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.CalculateTripSumUtil;

/**
 * 新版（行程卡片）差旅报销单服务
 */
public interface INewTripReimburseBillService {

    /**
     * 冗余汇总金额信息：各行程及单据的差旅合计金额
     */
    default void sumAmountInfo(DynamicObject bill) {
        // The second argument is passed as null.
        CalculateTripSumUtil.calculate(bill, null);
    }
}
