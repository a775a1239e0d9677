package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClient;

import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.util.Config;

/**
 * Reaches the broker for the synchronization of document types: through the admin transport of
 * the dispatcher's broker transport factory, whose client has administration rights. It works
 * between init and shutdown, unless watt.broker.sync.enableBrokerSync is false.
 */
public class BrokerSynchronizer
{
    /**
     * There is one synchronizer per server, and every caller of current() shares its running flag.
     */
    private static final BrokerSynchronizer current = new BrokerSynchronizer();

    private boolean running;

    public static BrokerSynchronizer current()
    {
        return current;
    }

    /**
     * Starts the synchronizer; a SyncException when it runs already, is disabled, or the admin
     * client cannot be had now (it is looked for again on each use).
     */
    public synchronized void init() throws SyncException
    {
        if (running) {
            throw new SyncException(SyncBundle.class, SyncBundle.ALREADY_INITIALIZED, null);
        }
        // A missing property counts as true. Only an explicit false disables the synchronizer.
        if (!Config.getBooleanProperty(true, "watt.broker.sync.enableBrokerSync")) {
            throw new SyncException(SyncBundle.class, SyncBundle.DISABLED, null);
        }
        // Set before the checks below because getTransport returns null while not running. Those
        // checks throw but leave running set to true.
        running = true;
        BrokerBaseTransport transport = getTransport();
        if (transport == null) {
            throw new SyncException(SyncBundle.class, SyncBundle.CAN_NOT_GET_TRANSPORT, null);
        }
        // A transport whose client is not a BrokerAdminClient counts as having no client.
        if (!(transport.getBrokerClient() instanceof BrokerAdminClient)) {
            throw new SyncException(SyncBundle.class, SyncBundle.CAN_NOT_GET_CLIENT, null);
        }
    }

    public synchronized void shutdown() throws SyncException
    {
        if (!running) {
            throw new SyncException(SyncBundle.class, SyncBundle.ALREADY_SHUTDOWN, null);
        }
        running = false;
    }

    /**
     * The admin client, or null when the synchronizer is not running or has no admin transport.
     */
    public BrokerAdminClient getAdminClient()
    {
        // The transport is fetched anew on each call; nothing is cached here.
        BrokerBaseTransport transport = getTransport();
        BrokerClient client = (transport == null) ? null : transport.getBrokerClient();
        return (client instanceof BrokerAdminClient) ? (BrokerAdminClient) client : null;
    }

    /**
     * Whether the synchronizer runs and its admin client is connected to the broker.
     */
    public boolean isConnect()
    {
        BrokerBaseTransport transport = getTransport();
        return transport != null && transport.isConnected();
    }

    /**
     * Synchronized like init and shutdown, so it sees running as they leave it.
     */
    private synchronized BrokerBaseTransport getTransport()
    {
        if (!running) {
            return null;
        }
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(CommsFactory.BROKER_TRANSPORT_FACTORY);
        return (btf == null) ? null : (BrokerBaseTransport) btf.getAdminTransport();
    }
}
