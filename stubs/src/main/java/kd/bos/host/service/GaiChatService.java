/*
 * Stand-in for the AI application's chat push, which sends a message to the assistant page open
 * in a user's session. Here each message pushed is held as a row {pageid, message} of the entity
 * gai_chat_message, so the runner shows what was sent to each page.
 */
package kd.bos.host.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiChatService {

    public void push(String pageId, String message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_chat_message");
        row.set("pageid", pageId);
        row.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
