/*
 * Confirms monthly settlement statements with a travel provider in two steps.
 * buildConfirmedBodyParam is called once per statement-number prefix and appends one JSON body to
 * a shared array. process then sends the whole array in one TripService confirm call. For each
 * body it stores the provider's answer in resultMap and adds a log entry to logList. The processor
 * holds only the provider code, which serves as both the service argument and the logged server.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

/**
 * 服务商月结账单确认：按账单编号前缀组织请求，发送给服务商，记录每个前缀的结果与日志
 */
public class CheckingBillConfirmProcessor {

    private final String server;

    public CheckingBillConfirmProcessor(String server) {
        this.server = server;
    }

    /**
     * 一个前缀的请求：前缀、业务类型、明细数（未统计时为账单数）、结算金额合计、账单编号与订单号
     */
    @SuppressWarnings("unchecked")
    public void buildConfirmedBodyParam(Map<String, Object> needParams, JSONArray jsonArray, Map<String, String> resultMap) {
        // needParams must carry bills, a list of statements, and billNumMap, which maps a
        // statement number to its order numbers. resultMap is not touched while building.
        List<DynamicObject> bills = (List<DynamicObject>) needParams.get("bills");
        Map<String, List<String>> billNumMap = (Map<String, List<String>>) needParams.get("billNumMap");
        JSONArray billNums = new JSONArray();
        JSONArray orders = new JSONArray();
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            billNums.add(bill.getString("billnum"));
            // A statement without an entry in billNumMap adds no orders but still counts in bills
            // and amount.
            orders.addAll(billNumMap.getOrDefault(bill.getString("billnum"), Collections.emptyList()));
            // Amounts are summed exactly with BigDecimal, e.g. 100.50 and 20.25 give 120.75.
            amount = amount.add(bill.getBigDecimal("settlementamount"));
        }
        Object count = needParams.get("travelNoOneCount");
        // The true flag makes fastjson keep insertion order, so keys go out as billNum,
        // businessType, count, amount, bills, orders.
        JSONObject body = new JSONObject(true);
        body.put("billNum", needParams.get("billNum"));
        body.put("businessType", needParams.get("businessType"));
        // Without travelNoOneCount the count falls back to the number of statements, e.g. three
        // statements give 3.
        body.put("count", count == null ? bills.size() : count);
        body.put("amount", amount);
        body.put("bills", billNums);
        body.put("orders", orders);
        jsonArray.add(body);
    }

    /**
     * 发送确认请求；服务商按前缀答复，success 为确认成功，否则为失败原因
     */
    @SuppressWarnings("unchecked")
    public void process(JSONArray jsonArray, Map<String, String> resultMap, List<TripSyncLogParam> logList) {
        // The answer map is keyed by prefix (billNum). A prefix missing from it yields a null
        // answer, which is logged as B.
        Map<String, String> answers = (Map<String, String>) DispatchServiceHelper.invokeBizService("fi", "er", "TripService",
                "confirm", server, jsonArray);
        String function = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15", "fi-er-opplugin");
        for (Object item : jsonArray) {
            JSONObject body = (JSONObject) item;
            String billNum = body.getString("billNum");
            String answer = answers.get(billNum);
            resultMap.put(billNum, answer);
            TripSyncLogParam log = new TripSyncLogParam(RequestContext.get().getTraceId(), server, function);
            log.setServernumber(server);
            log.setFunctionnumber("er_checkingbill_confirm");
            // Only the exact text success is A. Any other answer, null included, is B and is also
            // kept as the log's message and response.
            log.setStatus("success".equals(answer) ? "A" : "B");
            log.setMessage(answer);
            log.setRequestdata(body);
            log.setResponsedata(answer);
            log.setBillno(billNum);
            logList.add(log);
        }
    }
}
