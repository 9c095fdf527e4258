package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用单据公共服务
 */
public final class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /**
     * 付款部门、付款公司未填时取费用承担部门、费用承担公司。
     */
    public static void handlePayerDeptAndCompInfo(DynamicObject bill) {
        if (bill.getDynamicObject("payerdept") == null) {
            bill.set("payerdept", bill.getDynamicObject("costdept"));
        }
        if (bill.getDynamicObject("payercompany") == null) {
            bill.set("payercompany", bill.getDynamicObject("costcompany"));
        }
    }
}
