/*
 * Shared helpers for expense bills: filling payer defaults, looking up the current user and their
 * department or company, a no-approval whitelist, pushing car requests to a supplier, and copying
 * first and last trip data to bill header fields.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
        // Only empty fields are filled; values already chosen are kept.
        if (bill.getDynamicObject("payerdept") == null) {
            bill.set("payerdept", bill.getDynamicObject("costdept"));
        }
        if (bill.getDynamicObject("payercompany") == null) {
            bill.set("payercompany", bill.getDynamicObject("costcompany"));
        }
    }

    public static Long getCurrentUserID() {
        // The user of the current request context.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 用户信息：dept 为用户主部门。
     */
    public static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> user = new HashMap<>();
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        // A main-org id of 0 means no department and gives null; otherwise the org is loaded from
        // cache.
        user.put("dept", deptId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org"));
        return user;
    }

    /**
     * 用户主部门所属公司，没有时为 null。
     */
    public static Long getCompanyIdByUserId(Long userId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(UserServiceHelper.getUserMainOrgId(userId));
        // No company gives null; the id is cast to Long.
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * 用户是否在该类单据（1 出差申请）的免审批白名单 er_noapprovalwhitelist 中
     */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        // True when a whitelist row matches both user and type.
        return QueryServiceHelper.exists("er_noapprovalwhitelist",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("type", "=", type)});
    }

    /**
     * 用车申请单推送服务商
     */
    public static void dailyVehicleBillPush(Long applierId, String billno, String billId, String server, String type) {
        // Always for er_dailyvehiclebill; note the argument order differs: server first, applierId
        // after billId.
        TripCommonUtil.pushToSupplier(server, "er_dailyvehiclebill", billno, billId, applierId, type);
    }

    /**
     * 刷新行程冗余字段：首段行程的开始、结束日期，出发地、目的地与交通工具，末段行程的结束日期与目的地。
     */
    public static void executeRedundancyField(DynamicObject bill) {
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        // With no trips, the header fields keep their values.
        if (trips.isEmpty()) {
            return;
        }
        // From the first trip: start date, first end date, origin, first destination and vehicle.
        copy(bill, trips.get(0), "rstartdate", "startdate", "rfirstenddate", "enddate", "rfrom", "from", "rfirstto", "to", "rvehicle", "vehicle");
        // From the last trip; with a single trip both calls read the same row, so renddate equals
        // rfirstenddate.
        copy(bill, trips.get(trips.size() - 1), "renddate", "enddate", "rto", "to");
    }

    /** 单据字段取行程字段值（成对：单据字段、行程字段），单据或行程无该字段的跳过。 */
    private static void copy(DynamicObject bill, DynamicObject trip, String... pairs) {
        // Pairs are read two at a time, so an odd count would read past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            // A field missing on either the bill or the trip is skipped.
            if (bill.containsProperty(pairs[i]) && trip.containsProperty(pairs[i + 1])) {
                bill.set(pairs[i], trip.get(pairs[i + 1]));
            }
        }
    }
}
