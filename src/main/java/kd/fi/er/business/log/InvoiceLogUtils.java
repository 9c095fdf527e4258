package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票云调用日志（er_invoicelog）
 */
public final class InvoiceLogUtils {

    private InvoiceLogUtils() {
    }

    /**
     * 记下单据调用发票云失败的原因。
     */
    public static void insertErrorLog(String billNo, Exception ex) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
        log.set("billno", billNo);
        log.set("success", false);
        log.set("message", ex.getMessage());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
