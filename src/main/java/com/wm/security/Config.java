package com.wm.security;

import javax.net.ssl.SSLContext;

/**
 * What the security runtime of this JVM offers.
 */
public class Config {

    private Config() {
    }

    /**
     * @return true when this JVM can make SSL connections
     */
    public static boolean isSSLPresent() {
        // Any failure to build the default SSL context, not only a null one, counts as no SSL
        // support.
        try {
            return SSLContext.getDefault() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
