// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.context;

/** Who works and where: the current user, org and account; tests and tries set them. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;
    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    /** The id of the user's session on this client. */
    public String getLocalSessionId() {
        return "localsession";
    }

    public static RequestContext getOrCreate() {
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

    public kd.bos.lang.Lang getLang() {
        return lang;
    }
}
