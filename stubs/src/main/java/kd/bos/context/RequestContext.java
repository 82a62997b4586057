// Stand-in of the platform: the request's context, read from the settings on each call.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * One shared instance reads system properties, unlike the platform, which keeps one context per
 * request.
 */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getUserId() {
        return System.getProperty("kd.userId", "1");
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("kd.orgId", "100000"));
    }

    public String getClient() {
        return System.getProperty("kd.client", "web");
    }

    public String getLoginIP() {
        return System.getProperty("kd.loginIp", "127.0.0.1");
    }
}
