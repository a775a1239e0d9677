package com.wm.app.b2b.server;

import java.util.Vector;

/**
 * The credentials of a user or group, at most one of each type.
 */
public class Credentials {

    /**
     * Holds at most one credential of each type; add keeps it that way.
     */
    private Vector creds = new Vector();

    /**
     * Adds a credential, replacing one of the same type.
     */
    public synchronized void add(Credential cred) {
        // A null credential is ignored.
        if (cred == null) return;
        // A credential of the same type is replaced, and the new one is appended at the end.
        Credential old = get(cred.getType());
        if (old != null) creds.remove(old);
        creds.addElement(cred);
    }

    /**
     * @return the credential of the given type, or null
     */
    public synchronized Credential get(int type) {
        for (int i = 0; i < creds.size(); i++) {
            Credential c = (Credential)creds.elementAt(i);
            if (c.getType() == type) return c;
        }
        return null;
    }

    public synchronized Credential remove(int type) {
        Credential c = get(type);
        if (c != null) creds.remove(c);
        return c;
    }

    /**
     * Checks a presented credential against the held one of its type.
     */
    public boolean check(Credential cred) {
        // A null credential, or one of a type not held here, never matches.
        if (cred == null) return false;
        // get takes the lock, so the held credential is read once, and a concurrent remove cannot
        // leave it half-read.
        Credential mine = get(cred.getType());
        return mine != null && mine.check(cred.getValue());
    }

    public synchronized int size() {
        return creds.size();
    }
}
