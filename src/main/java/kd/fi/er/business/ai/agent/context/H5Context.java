/*
 * An immutable pair of assistant session id and page identifytype. Tasks use it to tag saved
 * schemes and to address assistant messages.
 */
package kd.fi.er.business.ai.agent.context;

/**
 * 移动端助手会话上下文：会话 id 与助手页面标识。
 */
public class H5Context {

    private final String sessionId;
    private final String identifytype;

    public H5Context(String sessionId, String identifytype) {
        this.sessionId = sessionId;
        this.identifytype = identifytype;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIdentifytype() {
        return identifytype;
    }
}
