/*
 * Chooses the transform for a bill by entity name. Daily reimburse bills get a
 * ReimburseBillPoolTransformService bound to that bill; any other type gets null, so callers must
 * check for null.
 */
package kd.fi.er.business.billingpool.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 按单据类型取账单池转换服务，没有对应的为 null
 */
public final class BillPoolTransformFactory {

    private BillPoolTransformFactory() {
    }

    public static BillingPoolTransformService<DynamicObject> getTransformService(DynamicObject bill) {
        if (ErEntityTypeUtils.isDailyReimburseBill(bill.getDataEntityType().getName())) {
            return new ReimburseBillPoolTransformService(bill);
        }
        return null;
    }
}
