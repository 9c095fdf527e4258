package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款人
 */
public final class PayeeServiceHelper {

    private PayeeServiceHelper() {
    }

    /**
     * 单据公司对该单据启用存量借款控制（参数 storagelimits）时，全额代付的收款币别不受费用币别限制
     */
    public static boolean storageLimits(DynamicObject bill) {
        return ErCommonUtils.storageLimits(ErCommonUtils.getPk(bill.get("company")), bill.getDataEntityType().getName());
    }
}
