/* Stand-in for the platform's request context: the current user, organisation and trace id. */
package kd.bos.context;

public class RequestContext {

    /**
     * One context is shared by every thread in this stub and swapped by set(); the platform keeps
     * a separate request context for each thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private String userName = "";
    private String traceId = "";
    private String tenantId = "";
    private String accountId = "";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
