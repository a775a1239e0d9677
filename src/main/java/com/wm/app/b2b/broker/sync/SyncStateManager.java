/*
 * Keeps one SyncState per document type name in a cache, and reads the kept values from the
 * repository the first time a name is asked for. SyncState calls save and remove to write its
 * changes back. getNames merges the names in the repository with the cached ones, so states that
 * are not yet saved are included. Repository failures are logged and never thrown, so callers
 * always get a result, possibly without kept values.
 */
package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryContext;
import com.wm.app.repo.RepositoryException;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync states of the publishable document types, kept in the repository context
 * SYSTEM/SERVER/BrokerSync under the document types' names. Repository failures are logged.
 */
public class SyncStateManager
{
    static final String CONTEXT = "SYSTEM/SERVER/BrokerSync";

    private static final SyncStateManager current = new SyncStateManager();

    /**
     * Keyed by the name's string form, so each name maps to a single SyncState instance and its
     * synchronized getStatus and reset calls exclude each other.
     */
    private final Hashtable states = new Hashtable();

    public static SyncStateManager current()
    {
        return current;
    }

    /**
     * The document type's state (as kept, or new); null for no name.
     */
    public synchronized SyncState getSyncState(NSName name)
    {
        if (name == null) {
            log(new LocalizedMessage(SyncBundle.class, SyncBundle.NSNAME_REQUIRED, null));
            return null;
        }
        SyncState state = (SyncState) states.get(name.toString());
        // When the read fails, stored stays null and the state starts as UNKNOWN with no digests;
        // it is cached anyway, so the repository is not read again for that name.
        if (state == null) {
            Values stored = null;
            try {
                stored = getContext().get(name.toString());
            } catch (RepositoryException e) {
                log(new LocalizedMessage(SyncBundle.class, SyncBundle.CAN_NOT_OPEN_REPO, null));
            }
            state = new SyncState(this, name, stored);
            states.put(name.toString(), state);
        }
        return state;
    }

    /**
     * The names of the document types whose state is kept.
     */
    synchronized String[] getNames()
    {
        Vector v = new Vector();
        try {
            for (Enumeration e = getContext().keys(); e.hasMoreElements();) {
                v.addElement(e.nextElement());
            }
        } catch (RepositoryException e) {
            log(new LocalizedMessage(SyncBundle.class, SyncBundle.CAN_NOT_OPEN_REPO, null));
        }
        // contains skips duplicates, so a name that is both stored and cached appears once.
        for (Enumeration e = states.keys(); e.hasMoreElements();) {
            Object n = e.nextElement();
            if (!v.contains(n)) {
                v.addElement(n);
            }
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    synchronized void save(SyncState state)
    {
        String key = state.getNSName().toString();
        try {
            RepositoryContext ctx = getContext();
            // The get before remove and add is paired with unlockEntry in finally, so the entry is
            // released even when replacing its values fails.
            ctx.get(key, 2);
            try {
                ctx.remove(key);
                ctx.add(key, state.getValues());
            } finally {
                ctx.unlockEntry(key);
            }
        } catch (RepositoryException e) {
            log(new LocalizedMessage(SyncBundle.class, SyncBundle.SYNC_STATUS_CHANGE_ERROR, null, key));
        }
    }

    synchronized void remove(SyncState state)
    {
        String key = state.getNSName().toString();
        // Dropped from the cache first, so when the repository removal fails, the next
        // getSyncState for this name reads the old kept values again.
        states.remove(key);
        try {
            getContext().remove(key);
        } catch (RepositoryException e) {
            log(new LocalizedMessage(SyncBundle.class, SyncBundle.CAN_NOT_DESTROY, null, key));
        }
    }

    private RepositoryContext getContext() throws RepositoryException
    {
        Repository repo = Repository.getCurrent();
        // The context is created on first use, so every caller works on an empty repository too.
        return repo.contextExists(CONTEXT) ? repo.getContext(CONTEXT) : repo.createContext(CONTEXT);
    }

    static void log(LocalizedMessage msg)
    {
        JournalLogger.logError(2, 97, msg.getLocalizedMessage());
    }
}
