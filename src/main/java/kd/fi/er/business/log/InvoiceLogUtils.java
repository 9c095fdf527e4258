/*
 * Writes invoice-cloud call logs to er_invoicelog. newLog builds a record with bill number,
 * success flag, message and creation time, and each public method saves what it builds at once.
 */
package kd.fi.er.business.log;

import java.util.Date;
import java.util.Map;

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
        // One failure record; message is the exception's message, which may be null, and optype
        // and content stay unset.
        SaveServiceHelper.save(new DynamicObject[]{newLog(billNo, false, ex.getMessage())});
    }

    /**
     * 每张单据（单据编号 -> 调用数据）记一条成功的调用日志。
     */
    public static void insertLogBatch(InvoiceOpType opType, String desc, Map<String, String> logInfos) {
        // One success record per map entry, keyed by bill number, with the entry value as content;
        // all are saved in a single save call.
        SaveServiceHelper.save(logInfos.entrySet().stream().map(e -> {
            DynamicObject log = newLog(e.getKey(), true, desc);
            // Stored as the enum constant's name, e.g. "NOTIFY_SHARE".
            log.set("optype", opType.name());
            log.set("content", e.getValue());
            return log;
        }).toArray(DynamicObject[]::new));
    }

    private static DynamicObject newLog(String billNo, boolean success, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
        log.set("billno", billNo);
        log.set("success", success);
        log.set("message", message);
        // Stamped with the server clock when the record is built, not when it is saved.
        log.set("createtime", new Date());
        return log;
    }

    /** 调用类型 */
    public enum InvoiceOpType {
        /** 通知共享影像 */
        NOTIFY_SHARE
    }
}
