// Stand-in for the host platform: the current user and org, set by the host.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;

    private final long currUserId;
    private final String userName;
    private final long orgId;

    public RequestContext(long currUserId, String userName, long orgId) {
        this.currUserId = currUserId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        RequestContext context = current;
        if (context == null) {
            throw new IllegalStateException("RequestContext.get: no current context; the host sets it with RequestContext.set");
        }
        return context;
    }

    /** For the host: makes the context current for the whole run (null clears it). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
