package com.wm.net;

import com.wm.util.Config;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Outbound URL connections of the server. init hands the server's client settings on to the
 * JDK's URL connections: the time-out (watt.net.timeout, seconds; 0 waits for ever), the user
 * agent (watt.net.userAgent), the redirect limit (watt.net.maxRedirects), the hosts reached
 * without a proxy (watt.net.proxySkipList, comma separated) and cookie handling
 * (watt.net.useCookies).
 */
public class NetURLConnection {

    /**
     * These are JVM-wide system properties and apply to every URL connection in the process; a
     * setting left unset keeps the property as it was.
     */
    public static synchronized void init() {
        int timeout = intSetting("watt.net.timeout", 0);
        if (timeout > 0) {
            // Seconds to milliseconds in long arithmetic, e.g. 30 becomes "30000".
            String ms = String.valueOf(timeout * 1000L);
            System.setProperty("sun.net.client.defaultConnectTimeout", ms);
            System.setProperty("sun.net.client.defaultReadTimeout", ms);
        }
        String agent = Config.getProperty("watt.net.userAgent");
        if (agent != null && agent.length() > 0) {
            System.setProperty("http.agent", agent);
        }
        int redirects = intSetting("watt.net.maxRedirects", 5);
        // A limit of 0 or below leaves http.maxRedirects as it was; unset gives 5.
        if (redirects > 0) {
            System.setProperty("http.maxRedirects", String.valueOf(redirects));
        }
        String skip = Config.getProperty("watt.net.proxySkipList");
        if (skip != null && skip.trim().length() > 0) {
            // "a , b" becomes "a|b", the separator http.nonProxyHosts uses.
            System.setProperty("http.nonProxyHosts", skip.trim().replaceAll("\\s*,\\s*", "|"));
        }
        if (Config.getBooleanProperty(true, "watt.net.useCookies")) {
            // A handler already in place is kept; with cookies off, any default handler is
            // removed.
            if (CookieHandler.getDefault() == null) {
                // Only cookies set by the server that was called are accepted.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
            }
        } else {
            CookieHandler.setDefault(null);
        }
    }

    private static int intSetting(String key, int dflt) {
        String s = Config.getProperty(key);
        if (s == null || s.trim().length() == 0) {
            return dflt;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
