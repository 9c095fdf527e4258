/*
 * Maps the card-grid travel reimbursement entity to er_tripreimbursebill for shared imaging and
 * passes every other entity name through unchanged.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 与发票云、共享影像交互的公共方法
 */
public final class APIHelper {

    private APIHelper() {
    }

    /**
     * 共享影像中的单据类型：行程卡片式差旅报销单按差旅报销单，其他为单据本身的实体标识
     */
    public static String getEntityNameSSc(String entityName) {
        return ErEntityTypeUtils.isCardGridTripReimburseBill(entityName) ? "er_tripreimbursebill" : entityName;
    }
}
