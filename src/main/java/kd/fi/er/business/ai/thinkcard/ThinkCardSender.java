/*
 * Builds think-card messages and sends each one as a thinkCard message to the assistant page named
 * by identifytype. Every public method goes through send. send puts action, id and parentId first,
 * then the method's own name/value pairs, into an ordered JSON object. Create methods generate a
 * random UUID and return it, so callers can pass it as parentId for child cards or as subId for
 * later edits. editTopCard sends a null id and a null parentId.
 */
package kd.fi.er.business.ai.thinkcard;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.utils.ErAIUtils;

/**
 * 思考卡片：向助手页面推送多 agent 规划的思考过程。顶部卡片每页一张；规划卡片挂在顶部卡片下，
 * 子 agent 卡片挂在规划卡片下，各卡片以 id 关联。
 */
public final class ThinkCardSender {

    private ThinkCardSender() {
    }

    /** 开始思考，返回顶部卡片 id。 */
    public static String startThinkCard(String identifytype) {
        // The start card has no parent. The returned id is the topId that
        // createPlaningCenterBottom expects.
        return send(identifytype, "start", newId(), null);
    }

    /** 修改顶部卡片的标题、进度与状态。 */
    public static void editTopCard(String identifytype, String title, int progress, int status) {
        send(identifytype, "editTop", null, null, "title", title, "progress", progress, "status", status);
    }

    /** 在顶部卡片下新建规划卡片，返回其 id。 */
    public static String createPlaningCenterBottom(String identifytype, String title, String content, String icon,
                                                   int status, String topId) {
        // topId must be an id returned by startThinkCard, which links the planning card under the
        // top card.
        return send(identifytype, "createPlaning", newId(), topId, "title", title, "content", content, "icon", icon,
                "status", status);
    }

    /** 在规划卡片下新建子 agent 卡片，返回其 id。 */
    public static String createPlaningSubAgentCenterBottom(String identifytype, String title, String content, String planingId) {
        return send(identifytype, "createSubAgent", newId(), planingId, "title", title, "content", content);
    }

    /** 修改子 agent 卡片的内容与进度。 */
    public static void editPlaningSubAgentCenterBottom(String identifytype, String content, String subId, int progress,
                                                       String planingId) {
        // subId and planingId must be ids returned by earlier create calls; this call creates no
        // new id.
        send(identifytype, "editSubAgent", subId, planingId, "content", content, "progress", progress);
    }

    /**
     * fields must alternate String key and value. An odd count would throw at fields[i + 1], and a
     * non-String key fails the cast.
     */
    private static String send(String identifytype, String action, String id, String parentId, Object... fields) {
        JSONObject card = new JSONObject(true);
        card.put("action", action);
        card.put("id", id);
        card.put("parentId", parentId);
        for (int i = 0; i < fields.length; i += 2) {
            card.put((String) fields[i], fields[i + 1]);
        }
        ErAIUtils.sendMsgToErAssistant(identifytype, "thinkCard", card, new JSONObject());
        // Returns the id it was given, which is null for editTop.
        return id;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
