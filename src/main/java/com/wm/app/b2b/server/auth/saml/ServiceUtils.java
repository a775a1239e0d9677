package com.wm.app.b2b.server.auth.saml;

import com.wm.util.JournalLogger;

import org.opensaml.DefaultBootstrap;

/**
 * Start-up of the SAML services: loads the OpenSAML configuration, so SAML 2 assertions can be
 * read, checked and issued.
 */
public class ServiceUtils {

    private static boolean initialized = false;

    private ServiceUtils() {
    }

    public static synchronized void init() {
        // Bootstrap succeeds at most once. A failure leaves initialized false, so the next call
        // retries and logs again.
        if (initialized) return;
        try {
            DefaultBootstrap.bootstrap();
            initialized = true;
        } catch (Throwable t) {
            JournalLogger.logError(14, 12, t.toString());
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
