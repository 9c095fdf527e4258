/*
 * Recommends trip plans for a travel request bill. startProcess builds trip info from the first
 * trip entry and asks a prompt service which agents to use. On a usable answer it saves a new
 * recommend-plan scheme with one pending row per agent, then hands it to
 * CallAgentService.callAgent. Otherwise it sends a single failure message to the assistant page.
 * The H5Context supplies the session id stored on the scheme and the identifytype used for
 * messages.
 */
package kd.fi.er.business.ai.agent.multi.task.imp;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.ai.agent.multi.task.IMultiAgentTask;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 行程方案推荐：按出差申请单的第一条行程由行程规划提示词选出 agent，建行程方案（er_agent_recommendplan）后调用各 agent。
 */
public class RecommandTask implements IMultiAgentTask {

    /** 行程规划提示词 */
    private static final long TRIP_PLAN_PROMPT_ID = 2184268422672993280L;

    /**
     * Set once at construction; startProcess reads it but never changes the bill.
     */
    private final DynamicObject bill;
    private final H5Context context;

    public RecommandTask(DynamicObject bill, H5Context context) {
        this.bill = bill;
        this.context = context;
    }

    @Override
    public void startProcess() {
        // Only the first trip entry is planned, so the bill must have at least one trip entry.
        String tripInfo = ErAIUtils.buildTripInfo(bill.getDynamicObjectCollection("tripentry").get(0));
        // The prompt receives the trip info text as input, with an empty variables map.
        Map<String, Object> result = ErAIUtils.syncCallGaiPromptService(TRIP_PLAN_PROMPT_ID, tripInfo, new HashMap<>(2));
        Object data = result.get("data");
        // Agents are read only when status is true and data is a map. llmValue is cleaned, then
        // parsed as a JSON object whose agents array holds agent numbers. For example,
        // {"agents":["a","b"]} gives two scheme rows.
        JSONArray agents = (boolean) result.getOrDefault("status", false) && data instanceof Map
                ? JSON.parseObject(ErAIUtils.cleanPromptOutput((String) ((Map<?, ?>) data).get("llmValue"))).getJSONArray("agents") : null;
        // A null list and an empty list are both treated as failure. Nothing is saved and no agent
        // is called.
        if (agents == null || agents.isEmpty()) {
            JSONArray msg = new JSONArray();
            msg.add(new JSONObject(true).fluentPut("type", "markdown")
                    .fluentPut("content", ResManager.loadKDString("行程规划失败", "er_ai_text_23", "fi-er-business")));
            ErAIUtils.sendMsgToErAssistant(context.getIdentifytype(), "createSingle", msg, new JSONObject());
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("er_agent_recommendplan");
        scheme.set("sessionid", context.getSessionId());
        scheme.set("schemetype", "tripCard");
        scheme.set("tripinfo", tripInfo);
        scheme.set("billid", bill.getLong("id"));
        for (Object agent : agents) {
            DynamicObject entry = scheme.getDynamicObjectCollection("entryentity").addNew();
            entry.set("agentnumber", agent);
            // 0 marks a row as pending; callAgent later sets it to 1 or 2.
            entry.set("entrystatus", "0");
        }
        // Saved first so the scheme and its pending rows exist before any agent runs. callAgent
        // saves it again with the results.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        Map<String, Object> params = new HashMap<>(3);
        params.put("scheme", scheme);
        params.put("bill", bill);
        // False, so callAgent does not edit the top think card.
        params.put("tripThink", false);
        // Each scheme row's agentnumber came from this same list, so each row passes callAgent's
        // contains check.
        CallAgentService.callAgent(agents.toJavaList(String.class).toArray(new String[0]), params);
    }
}
