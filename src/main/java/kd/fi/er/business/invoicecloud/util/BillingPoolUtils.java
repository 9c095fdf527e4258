package kd.fi.er.business.invoicecloud.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票池（er_billingpool）
 */
public final class BillingPoolUtils {

    private BillingPoolUtils() {
    }

    /**
     * 按 id 加载仍存在的开票池及其关联单据分录。
     */
    public static DynamicObject[] queryBillingPoolByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("er_billingpool", "id,serialno,voucherentity.relbillid,voucherentity.entityid",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
