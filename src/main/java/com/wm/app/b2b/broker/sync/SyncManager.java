package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;

/**
 * Starts and stops the synchronization of document types with the broker for the server, and
 * brings the kept sync states up to date when it starts.
 */
public class SyncManager
{
    /**
     * Starts the broker synchronizer (a failure is logged), then updates the sync states.
     */
    public static void init()
    {
        try {
            BrokerSynchronizer.current().init();
        } catch (SyncException e) {
            // A failed start is only logged, and the server goes on without a running
            // synchronizer.
            JournalLogger.logError(2, 97, e.getLocalizedMessage());
        }
        // Runs even after a failed start. The states are then checked against the namespace alone,
        // and getStatus returns the kept statuses.
        updateDocStatus();
    }

    /**
     * Updates the kept sync state of each publishable document type, logging the types changed
     * on the broker, and drops the states of document types that are gone.
     */
    public static void updateDocStatus()
    {
        SyncStateManager mgr = SyncStateManager.current();
        Namespace ns = Namespace.current();
        // Includes both the names kept in the repository and those cached so far, so states of
        // types no longer in the namespace are found too.
        String[] names = mgr.getNames();
        for (int i = 0; i < names.length; i++) {
            NSName name = NSName.create(names[i]);
            SyncState state = mgr.getSyncState(name);
            NSNode node = (ns == null) ? null : ns.getNode(name);
            // A type that is gone or no longer publishable loses its state.
            if (!(node instanceof NSRecord) || !((NSRecord) node).isPublishable()) {
                state.destroy();
            } else if (state.getStatus() == SyncState.UPDATED_ON_BROKER) {
                JournalLogger.logInfo(2, 97,
                    new LocalizedMessage(SyncBundle.class, SyncBundle.BROKER_EVENT_DEF_CHANGED, null, names[i])
                        .getLocalizedMessage());
            }
        }
    }

    public static void shutdown()
    {
        try {
            BrokerSynchronizer.current().shutdown();
        } catch (SyncException e) {
            JournalLogger.logError(2, 97, e.getLocalizedMessage());
        }
    }
}
