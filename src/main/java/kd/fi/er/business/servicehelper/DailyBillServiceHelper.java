/*
 * Decides whether an expense bill is the card-style travel reimbursement by passing the name of
 * its entity type to ErEntityTypeUtils.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 报销单据服务
 */
public final class DailyBillServiceHelper {

    private DailyBillServiceHelper() {
    }

    /**
     * 是否新版（行程卡片）差旅报销单
     */
    public static boolean isNewTripReim(DynamicObject bill) {
        return ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDataEntityType().getName());
    }
}
