/*
 * Checks travel orders in er_allorderbill against reimbursement. Two entry points gather order
 * numbers, either from the itinerary detail rows of a classic travel reimbursement or from the
 * order rows of a card-style one. Both share existReimMessage to report orders already reimbursed
 * by a different bill. queryNotReimbursedOrders separately lists a company's unreimbursed orders,
 * one query per order type.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅订单（er_allorderbill）报销情况：ordernum 订单号，ordertype 订单类型，company 公司，
 * isreimburse 已报销，reimbillno 报销单号，settlementtype 结算方式（2 月结）。
 */
public final class TripNotReimbursedOrderUtil {

    /** 订单类型：机票、酒店、火车、用车、其他 */
    private static final String[] ORDER_TYPES = {"plane", "hotel", "train", "car", "other"};

    private TripNotReimbursedOrderUtil() {
    }

    /**
     * 差旅报销单行程明细（tripentry.entryentity.ordernum，逗号分隔）中已被其他报销单报销的订单，无则 null。
     */
    public static String getOrderExistReim(DynamicObject bill) {
        // The LinkedHashSet keeps first-seen order and drops repeats across rows, so the message
        // lists each order once in entry order.
        Set<String> orderNums = new LinkedHashSet<>();
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                // A cell such as A1,,A2 yields A1 and A2, because blank pieces from empty cells or
                // doubled commas are skipped.
                Arrays.stream(entry.getString("ordernum").split(",")).filter(StringUtils::isNotBlank).forEach(orderNums::add);
            }
        }
        return existReimMessage(bill, orderNums);
    }

    /**
     * 行程卡片报销单关联订单（orderentry.ordernumber）中已被其他报销单报销的订单，无则 null。
     */
    public static String getOrderExistReimInter(DynamicObject bill) {
        DynamicObjectCollection orders = bill.getDynamicObjectCollection("orderentry");
        Set<String> orderNums = orders.stream().map(o -> o.getString("ordernumber")).filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return existReimMessage(bill, orderNums);
    }

    /**
     * Returns null, not an empty string, both when there are no order numbers and when nothing is
     * reimbursed, so callers test for null.
     */
    private static String existReimMessage(DynamicObject bill, Set<String> orderNums) {
        if (orderNums.isEmpty()) {
            return null;
        }
        String billNo = bill.getString("billno");
        // An order counts only if isreimburse is true and its reimbillno differs from this bill's
        // number, so saving the same bill again does not flag its own orders. distinct merges
        // several rows that carry one order number.
        List<String> reimbursed = QueryServiceHelper.query("er_allorderbill", "ordernum,isreimburse,reimbillno",
                        new QFilter[]{new QFilter("ordernum", "in", orderNums)}).stream()
                .filter(o -> o.getBoolean("isreimburse") && !billNo.equals(o.getString("reimbillno")))
                .map(o -> o.getString("ordernum")).distinct().collect(Collectors.toList());
        return reimbursed.isEmpty() ? null : String.format(ResManager.loadKDString("订单%s已报销，请勿重复报销。",
                "TripNotReimbursedOrderUtil_0", "fi-er-business"), String.join("、", reimbursed));
    }

    /**
     * 公司未报销的订单：依次按机票、酒店、火车、用车、其他订单的条件查询；excludeMonthly 时不含月结订单。
     */
    public static List<DynamicObject> queryNotReimbursedOrders(QFilter planeFilter, QFilter hotelFilter, QFilter trainFilter,
                                                               QFilter carFilter, QFilter otherFilter, Long orgId, boolean excludeMonthly) {
        // The filter array follows the order of ORDER_TYPES, so index i pairs each type with the
        // caller's filter for it.
        QFilter[] filters = {planeFilter, hotelFilter, trainFilter, carFilter, otherFilter};
        List<DynamicObject> orders = new ArrayList<>();
        for (int i = 0; i < ORDER_TYPES.length; i++) {
            // Each query adds the type and company conditions to the caller's filter, and the
            // reimbursement checks are applied in memory afterwards.
            QFilter[] conditions = {new QFilter("ordertype", "=", ORDER_TYPES[i]), new QFilter("company", "=", orgId), filters[i]};
            QueryServiceHelper.query("er_allorderbill", "ordernum,isreimburse,settlementtype", conditions).stream()
                    .filter(o -> !o.getBoolean("isreimburse") && !(excludeMonthly && "2".equals(o.getString("settlementtype"))))
                    .forEach(orders::add);
        }
        return orders;
    }
}
