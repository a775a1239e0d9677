package com.wm.app.b2b.server;

import com.wm.util.coder.ReferenceManager;

import java.util.Hashtable;

/**
 * The reference manager of the server's coders: an object passed by reference
 * (RemoteReferenceCodable) is kept under a reference in the current session, so a later call of
 * the same session that sends the reference back gets the object. Without a session the object is
 * kept by the manager itself.
 */
public class ServerReferenceManager implements ReferenceManager {

    /** The session key of the references kept in a session. */
    static final String REFS_KEY = "$references";

    /**
     * One counter for all managers and sessions, so refs run "ref1", "ref2", ... and no two
     * managers give the same ref.
     */
    private static int gNext;

    private Hashtable refs = new Hashtable();

    private static synchronized String nextRef() {
        return "ref" + (++gNext);
    }

    /**
     * The session's table, or this manager's own table when there is no session. With create
     * false, a session without a table gives null instead of a new empty table. The lock on the
     * session keeps two threads from each putting their own table.
     */
    private Hashtable table(boolean create) {
        Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) return refs;
        synchronized (ssn) {
            Object o = ssn.get(REFS_KEY);
            if (o instanceof Hashtable) return (Hashtable)o;
            if (!create) return null;
            Hashtable t = new Hashtable();
            ssn.putClean(REFS_KEY, t);
            return t;
        }
    }

    /**
     * Always makes the table if needed, so the object is kept even on a session's first reference.
     */
    public String putReference(Object obj) {
        String ref = nextRef();
        table(true).put(ref, obj);
        return ref;
    }

    /**
     * Null for a null or unknown ref, or when the session holds no table yet.
     */
    public Object getReference(String ref) {
        if (ref == null) return null;
        Hashtable t = table(false);
        return t == null ? null : t.get(ref);
    }

    /** Lets the object go. */
    public void removeReference(String ref) {
        if (ref == null) return;
        Hashtable t = table(false);
        if (t != null) t.remove(ref);
    }
}
