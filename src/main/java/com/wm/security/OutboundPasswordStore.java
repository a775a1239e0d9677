package com.wm.security;

import com.wm.passman.PasswordManager;

/**
 * Holds the password manager that keeps the outbound passwords of this JVM.
 */
public class OutboundPasswordStore {

    /**
     * Null until init runs, so getStore returns null before then.
     */
    private static PasswordManager gStore;

    private OutboundPasswordStore() {
    }

    public static synchronized void init(PasswordManager mgr) {
        gStore = mgr;
    }

    public static synchronized PasswordManager getStore() {
        return gStore;
    }
}
