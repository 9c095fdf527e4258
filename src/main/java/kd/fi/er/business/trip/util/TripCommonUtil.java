/*
 * Provides helpers for travel integration. Three push methods build a sync message and publish it
 * through TripService. reqPush loads an application bill and hands it to pushToSupplier, which
 * calls the provider and logs the outcome through TripSyncLogUtils. checkIsNeedBill tests the
 * er_tripsyncbill scope table. For any bill other than a travel application, reqPush relies on an
 * earlier step of the same operation, on the same thread, having put SyncReq.billType into
 * ActionLocalCache.
 */
package kd.fi.er.business.trip.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅集成公共方法：单据同步消息、审批单推送服务商、组织同步范围
 */
public final class TripCommonUtil {

    private static final String TRIP_SERVICE = "TripService";

    private TripCommonUtil() {
    }

    /**
     * 日期转为 yyyy-MM-dd 文本，空日期为空串。
     */
    public static String DateToStr(Date date) {
        // A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
        // The JVM default time zone applies.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 出差申请单、出差报销单同步消息
     */
    public static void pushReqbillToMQ(String entityNumber, Long billId, String operateKey, String approveType, String syncStatus) {
        publish(entityNumber, billId, operateKey, approveType, syncStatus);
    }

    /**
     * 日常申请单、对公报销单同步消息
     */
    public static void pushDailyApplBill(String entityNumber, Long billId, String operateKey, String syncStatus) {
        // No approve type is passed, so the message carries no approvetype key.
        publish(entityNumber, billId, operateKey, null, syncStatus);
    }

    /**
     * 用车申请单同步消息
     */
    public static void pushDailyVehicleBillToMQ(String entityNumber, Long billId, String operateKey, String syncStatus) {
        publish(entityNumber, billId, operateKey, null, syncStatus);
    }

    private static void publish(String entityNumber, Long billId, String operateKey, String approveType, String syncStatus) {
        // The LinkedHashMap keeps the key order entity, billid, operate, optional approvetype,
        // syncstatus, traceid.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("entity", entityNumber);
        message.put("billid", billId);
        message.put("operate", operateKey);
        // approvetype is added only when given, so daily bills send a message without the key
        // rather than with a null.
        if (approveType != null) {
            message.put("approvetype", approveType);
        }
        message.put("syncstatus", syncStatus);
        message.put("traceid", RequestContext.get().getTraceId());
        DispatchServiceHelper.invokeBizService("fi", "er", TRIP_SERVICE, "publish", message);
    }

    /**
     * 申请单推送服务商；单据类型取本次操作缓存的 SyncReq.billType，未缓存时为出差申请单
     */
    public static void reqPush(String billno, String billId, String server, String type) {
        Object billType = ActionLocalCache.get().get("SyncReq.billType");
        // The cached value serves as the form id for both the load and the push, so both always
        // refer to the same form.
        String formId = billType == null ? "er_tripreqbill" : billType.toString();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, formId);
        // When no bill is found, 0L is sent as the applier instead of failing.
        pushToSupplier(server, formId, billno, billId, bill == null ? 0L : ErCommonUtils.getPk(bill.get("applier")), type);
    }

    /**
     * 审批单推送服务商，按服务商答复记同步日志（A 成功，B 失败）
     */
    public static void pushToSupplier(String server, String formId, String billno, String billId, Long applierId, String type) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("billno", billno);
        body.put("billid", billId);
        body.put("applier", applierId);
        body.put("type", type);
        TripSyncLogParam log = new TripSyncLogParam(RequestContext.get().getTraceId(), server, formId);
        log.setServernumber(server);
        log.setFunctionnumber(formId);
        log.setBillno(billno);
        log.setRequestdata(body);
        log.setSynctime(new Date());
        // The call is synchronous, and the log is saved only after the answer arrives. An
        // exception from the call leaves no log entry.
        Map<?, ?> answer = (Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "er", TRIP_SERVICE, "push", server, formId, body);
        // Only a Boolean true under success counts. A text true or a missing key is logged as B
        // with the message text.
        boolean success = Boolean.TRUE.equals(answer.get("success"));
        log.setResponsedata(answer);
        log.setStatus(success ? "A" : "B");
        // String.valueOf turns a missing message into the text null.
        log.setMessage(success ? null : String.valueOf(answer.get("message")));
        TripSyncLogUtils.saveLogs(Collections.singletonList(log));
    }

    /**
     * 组织是否允许把该类审批单同步到服务商：同步范围 er_tripsyncbill 中有服务商、单据类型、公司相同，
     * 组织为空或相同的行
     */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyId, String formId) {
        QFilter filter = new QFilter("server", "=", server).and("formid", "=", formId)
                .and("company", "=", orgIdAndCompanyId.get("companyId"));
        for (DynamicObject row : QueryServiceHelper.query("er_tripsyncbill", "org", new QFilter[]{filter})) {
            long org = row.getLong("org");
            // A row with org 0 applies to the whole company. For example, with rows for org 0 and
            // 1005 any orgId passes through the 0 row, while a 1005 row alone passes only orgId
            // 1005.
            if (org == 0L || org == orgIdAndCompanyId.get("orgId")) {
                return true;
            }
        }
        // Reached when the company has no row for this server and form that covers the
        // organization.
        return false;
    }
}
