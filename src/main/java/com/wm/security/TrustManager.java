package com.wm.security;

/**
 * Holds the trust decider manager of this JVM.
 */
public class TrustManager {

    private static TrustDeciderManager gManager;

    private TrustManager() {
    }

    public static synchronized void setManager(TrustDeciderManager mgr) {
        gManager = mgr;
    }

    public static synchronized TrustDeciderManager getManager() {
        return gManager;
    }

    /**
     * @return a new trust decider of the installed manager, or null when none is installed
     */
    public static Object getTrustDecider() {
        // The manager is read once under the lock, so a concurrent setManager cannot turn it null
        // between the check and the call.
        TrustDeciderManager mgr = getManager();
        return mgr == null ? null : mgr.createTrustDecider();
    }
}
