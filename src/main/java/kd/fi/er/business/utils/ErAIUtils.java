/*
 * Links expense bills to the AI assistant. It finds a bill's chat session in er_chat_history,
 * pushes JSON messages to the assistant page through the ai/gai GaiChatService, and calls a prompt
 * synchronously through GaiPromptService. It also builds the JSON payloads for trips and
 * reimbursement bills. Every JSON object it builds is ordered (new JSONObject(true)), so
 * serialized keys keep insertion order. The push methods take a page identifier of the kind
 * returned as the second element by getSessionAndIdentifytype.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 费用核算智能助手公共方法：单据所属的助手会话、提示词服务调用、向助手页面推送消息。
 */
public final class ErAIUtils {

    private ErAIUtils() {
    }

    /**
     * 以自定义参数打开表单的视图（无界面），供操作中再打开其他表单。
     */
    public static IFormView createView(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        // The custom params are set on the show parameter before the view is built, so the view
        // can read them from the start.
        return new FormView(parameter);
    }

    /**
     * 单据所在的助手会话：会话记录 er_chat_history 的编号（会话 id）与助手页面标识；无会话时二者为 null。
     */
    public static Pair<String, String> getSessionAndIdentifytype(String entityName, Object pkId) {
        // Matches on both the entity name and the bill primary key. queryOne returns a single row,
        // so if several sessions match, only one is used.
        DynamicObject chat = QueryServiceHelper.queryOne("er_chat_history", "number,identifytype",
                new QFilter[]{new QFilter("billtype", "=", entityName), new QFilter("billid", "=", pkId)});
        return chat == null ? Pair.of(null, null) : Pair.of(chat.getString("number"), chat.getString("identifytype"));
    }

    /**
     * 向助手页面推送一条消息：类型、内容与附加信息。
     */
    public static void sendMsgToErAssistant(String identifytype, String msgType, Object data, JSONObject extra) {
        // An ordered object, so the pushed text always lists type, data and extra in that order.
        JSONObject msg = new JSONObject(true);
        msg.put("type", msgType);
        msg.put("data", data);
        msg.put("extra", extra);
        // The message is sent as serialized JSON text, and identifytype selects the page that
        // receives it.
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiChatService", "push", identifytype, msg.toJSONString());
    }

    /**
     * 提示当前用户的差旅登录信息，type 为提示的场景（checkIsVip、approveType）。
     */
    public static void sendTripLoginInfoMsg(String identifytype, String type) {
        JSONObject data = new JSONObject(true);
        data.put("type", type);
        data.put("userId", RequestContext.get().getCurrUserId());
        // An empty extra object is sent rather than null.
        sendMsgToErAssistant(identifytype, "tripLoginInfo", data, new JSONObject());
    }

    /**
     * 同步调用提示词服务，返回 status、data.llmValue。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> syncCallGaiPromptService(long promptId, String input, Map<String, String> variableMap) {
        // The dispatch reply is cast to a map without checking its type.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                promptId, input, variableMap);
    }

    /**
     * 去掉模型输出外层的 ``` 代码块标记及空白。
     */
    public static String cleanPromptOutput(String output) {
        // Null gives "". After trimming, a leading fence with an optional language tag and a
        // trailing fence are removed, so "```json\n{\"a\":1}\n```" becomes {"a":1}. Fences in the
        // middle of the text stay, because both patterns are anchored.
        return output == null ? "" : output.trim().replaceAll("^```[A-Za-z]*\\s*", "").replaceAll("\\s*```$", "").trim();
    }

    /**
     * 行程：出发地、目的地名称与起止日期。
     */
    public static String buildTripInfo(DynamicObject tripEntry) {
        JSONObject trip = new JSONObject(true);
        // Place names go through getDynObjLocalName, so an empty from or to place becomes ""
        // rather than null.
        trip.put("from", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from")));
        trip.put("to", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to")));
        trip.put("startdate", TripCommonUtil.DateToStr(tripEntry.getDate("startdate")));
        trip.put("enddate", TripCommonUtil.DateToStr(tripEntry.getDate("enddate")));
        return trip.toJSONString();
    }

    /**
     * 报销单支付信息：单号、报销金额、付款金额、按费用项目汇总的金额与单据链接。
     */
    public static JSONObject buildReimburseBillInfo(String entityName, Long pkId) {
        // Loads the full bill by primary key. Every amount below is formatted for the bill's
        // applier in the bill currency.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityName);
        Long userId = ErCommonUtils.getPk(bill.get("applier"));
        DynamicObject currency = bill.getDynamicObject("currency");
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        // Rows with the same expense-item name merge into one amount, in first-seen order; for
        // example, two Taxi rows of 20 and 30 become one Taxi item of 50.
        for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
            amounts.merge(ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("expenseitem")),
                    entry.getBigDecimal("expenseamount"), BigDecimal::add);
        }
        JSONArray items = new JSONArray();
        amounts.forEach((name, amount) -> items.add(new JSONObject(true).fluentPut("name", name)
                .fluentPut("amount", AmountFormatsUtil.formatMoneyByUser(userId, currency, amount))));
        JSONObject info = new JSONObject(true);
        info.put("billNo", bill.getString("billno"));
        info.put("reimburseAmount", AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("reimburseamount")));
        info.put("encashamount", AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("encashamount")));
        info.put("items", items);
        // Builds a link to the mobile form; for example, er_dailyreimbursebill with pk 42 gives
        // #/form/er_dailyreimbursebill_mob?pkId=42.
        info.put("url", String.format("#/form/%s_mob?pkId=%s", entityName, pkId));
        return info;
    }
}
