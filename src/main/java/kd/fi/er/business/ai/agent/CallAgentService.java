/*
 * Runs the agents that a trip scheme asks for and publishes their plans. callAgent reads the
 * scheme and the bill from the params map and calls the gai agent service once for each scheme
 * entry row whose agentnumber is in the requested list. It records each row's outcome on that row
 * and saves the scheme once. It can then mark the top think card done, and it sends the successful
 * plans as a tripCard message to the bill's assistant page. Rows are updated only in memory until
 * that single save.
 */
package kd.fi.er.business.ai.agent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 调用 agent 生成行程方案
 */
public final class CallAgentService {

    private CallAgentService() {
    }

    /**
     * 以方案（scheme）的行程调用方案分录中列出的各 agent，结果写回分录（entrystatus 1 完成、2 失败）并保存方案，
     * 再把各 agent 的规划以行程卡片推送到单据（bill）的助手会话；tripThink 为 true 时顶部思考卡片标为完成。
     */
    @SuppressWarnings("unchecked")
    public static void callAgent(String[] agents, Map<String, Object> params) {
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        DynamicObject bill = (DynamicObject) params.get("bill");
        // The identifytype is resolved from the bill's entity name and pk. It addresses both the
        // think card edit and the trip card message below.
        String identifytype = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), bill.getPkValue()).getValue();
        // Rows whose agentnumber is not in this list are skipped and keep their current
        // entrystatus and agentresult.
        List<String> numbers = Arrays.asList(agents);
        JSONArray plans = new JSONArray();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            String number = row.getString("agentnumber");
            if (!numbers.contains(number)) {
                continue;
            }
            // Each agent is called synchronously with the scheme's tripinfo text, so rows are
            // handled one after another in collection order.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiAgentService", "call", number, scheme.getString("tripinfo"));
            // A result without a status key counts as a failure.
            boolean success = (boolean) result.getOrDefault("status", false);
            // On success the text is data.output; on failure it is the service's message. Either
            // way it is stored as agentresult.
            String output = success ? (String) ((Map<String, Object>) result.get("data")).get("output") : (String) result.get("message");
            row.set("entrystatus", success ? "1" : "2");
            row.set("agentresult", output);
            if (success) {
                // Only successful agents go into the card, in row order. JSONObject(true) keeps
                // the agent/plan key order.
                plans.add(new JSONObject(true).fluentPut("agent", number).fluentPut("plan", output));
            }
        }
        // One save after the loop persists both the status 1 and the status 2 rows.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // A missing or false tripThink skips the edit. RecommandTask passes false.
        if (Boolean.TRUE.equals(params.get("tripThink"))) {
            // Progress 100 with status 1 marks the top card as finished.
            ThinkCardSender.editTopCard(identifytype, ResManager.loadKDString("行程规划完成", "er_ai_text_29", "fi-er-business"), 100, 1);
        }
        // The trip card is sent even when no agent succeeded, in which case plans is an empty
        // array.
        ErAIUtils.sendMsgToErAssistant(identifytype, "tripCard",
                new JSONObject(true).fluentPut("schemeId", scheme.getPkValue()).fluentPut("plans", plans), new JSONObject());
    }
}
