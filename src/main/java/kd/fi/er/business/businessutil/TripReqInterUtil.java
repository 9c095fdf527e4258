/*
 * Helpers for travel request bills: matching the business type, checking for change records, and
 * recomputing header dates and amount from trip rows.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单（行程）：业务类型 biztype 1 申请、2 变更、3 变更记录
 */
public final class TripReqInterUtil {

    private TripReqInterUtil() {
    }

    /**
     * 单据的业务类型是否为 biztype；没有业务类型的单据为申请
     */
    public static boolean matchTripReqBiztype(DynamicObject bill, String biztype) {
        // A bill without the biztype property, or with a blank value, counts as 1.
        String value = bill.containsProperty("biztype") ? bill.getString("biztype") : null;
        // biztype must not be null, because equals is called on it.
        return biztype.equals(StringUtils.isBlank(value) ? "1" : value);
    }

    /**
     * 原始单据是否已有变更记录
     */
    public static boolean existsTripReqRecord(String entityName, String sourceBillId) {
        // Matches only records of type 3 whose sourcebillid is the given id.
        return QueryServiceHelper.exists(entityName,
                new QFilter[]{new QFilter("biztype", "=", "3"), new QFilter("sourcebillid", "=", sourceBillId)});
    }

    /**
     * 按行程重算单据头：出差开始日期、结束日期与申请金额
     */
    public static void setHeadFieldsByChangeBILL(DynamicObject bill) {
        Date begin = null;
        Date end = null;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            Date start = trip.getDate("startdate");
            Date finish = trip.getDate("enddate");
            // Trips with null dates are skipped. If every date is null, the header dates are set
            // to null.
            if (start != null && (begin == null || start.before(begin))) {
                begin = start;
            }
            if (finish != null && (end == null || finish.after(end))) {
                end = finish;
            }
            // For example, trips from 3 to 5 with 1000 and from 4 to 8 with 500 give begin 3, end
            // 8 and amount 1500.
            amount = amount.add(trip.getBigDecimal("tripamount"));
        }
        bill.set("tripbegindate", begin);
        bill.set("tripenddate", end);
        bill.set("applyamount", amount);
    }
}
