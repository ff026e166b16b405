// Stand-in for the host platform: who is logged in, where, and from which client.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L, null, 0L);
    private final long userId;
    private final String userName;
    private final long orgId;

    public RequestContext(long userId, String userName, long orgId) {
        this.userId = userId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * These values are fixed here and in the next method; the platform context reports the
     * session's actual client and IP.
     */
    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
