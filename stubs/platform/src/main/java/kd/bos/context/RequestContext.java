// Stand-in for the platform's request context: the current user and org, as the scenario names them.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String userName = "";
    private String accountId = "host";
    private String tenantId = "host";

    public static RequestContext get() {
        return CURRENT;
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

    /** The address the client reaches the platform by, with its context path; the host's own. */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:8080/ierp/";
    }

    /** The address the request came from; the host runs without a client, so none. */
    public String getClientUrl() {
        return null;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
