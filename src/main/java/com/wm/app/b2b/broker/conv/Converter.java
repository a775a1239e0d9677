package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;

/**
 * Base of the converters between document types and broker event types: the broker they work on
 * is the one the broker synchronizer is connected to.
 */
public abstract class Converter
{
    /**
     * The synchronizer's admin client; a SyncException when it has none.
     */
    protected static BrokerAdminClient getClient() throws SyncException
    {
        // Looked up on every call, so it follows the synchronizer as it is now: null while it is
        // not running or has no admin transport.
        BrokerAdminClient client = BrokerSynchronizer.current().getAdminClient();
        if (client == null) {
            throw new SyncException(SyncBundle.class, SyncBundle.NO_CLIENT, null);
        }
        return client;
    }
}
