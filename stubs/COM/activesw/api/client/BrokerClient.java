// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A connection of a client to the broker at a host (InProcessBroker): it publishes and delivers
 * events, subscribes to event types with filters, and gets and acknowledges the events queued for
 * it. Connecting with the id of an existing client reconnects to it.
 */
public class BrokerClient
{
    protected final InProcessBroker broker;
    protected InProcessBroker.ClientState state;
    private boolean connected;
    private int prefetch = 1;

    public BrokerClient(String brokerHost, String brokerName, String clientId, String clientGroup, String appName,
                        BrokerConnectionDescriptor desc) throws BrokerException
    {
        broker = InProcessBroker.get(brokerHost, brokerName);
        state = broker.connect(clientId, clientGroup, appName, desc);
        connected = true;
    }

    public static BrokerClient newOrReconnect(String brokerHost, String brokerName, String clientId, String clientGroup,
                                              String appName, BrokerConnectionDescriptor desc) throws BrokerException
    {
        return new BrokerClient(brokerHost, brokerName, clientId, clientGroup, appName, desc);
    }

    protected void check() throws BrokerException
    {
        if (!connected) {
            throw new BrokerInvalidClientException("Client is disconnected: " + state.id);
        }
    }

    public String getClientId() throws BrokerException
    {
        return state.id;
    }

    public String getClientGroup() throws BrokerException
    {
        return state.group;
    }

    public String getBrokerHost()
    {
        return broker.host;
    }

    public String getBrokerName()
    {
        return broker.name;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public Locale getServerFilterCollationLocale() throws BrokerException
    {
        // A fixed empty locale in this stub; the library asks the broker for its filter collation
        // locale.
        return new Locale("", "");
    }

    public void publish(BrokerEvent event) throws BrokerException
    {
        check();
        // Any type is published here; the library throws BrokerUnknownEventTypeException when the
        // broker has no definition for the type.
        broker.publish(state, event, null);
    }

    public void publish(BrokerEvent[] events) throws BrokerException
    {
        for (int i = 0; i < events.length; i++) {
            publish(events[i]);
        }
    }

    public void deliver(String destId, BrokerEvent event) throws BrokerException
    {
        check();
        broker.publish(state, event, destId);
    }

    public void deliver(String destId, BrokerEvent[] events) throws BrokerException
    {
        for (int i = 0; i < events.length; i++) {
            deliver(destId, events[i]);
        }
    }

    public void newSubscription(String eventTypeName, String filter) throws BrokerException
    {
        check();
        // Only the form of the name is checked here; the library also throws
        // BrokerUnknownEventTypeException for a type the broker has not defined.
        BrokerPacked.validateEventTypeName(eventTypeName);
        broker.subscribe(state, eventTypeName, filter);
    }

    /** A null filter cancels every subscription to the type. */
    public void cancelSubscription(String eventTypeName, String filter) throws BrokerException
    {
        check();
        broker.cancel(state, eventTypeName, filter);
    }

    /** The event types this client subscribes to. */
    public String[] getSubscriptionEventTypes() throws BrokerException
    {
        check();
        synchronized (broker) {
            List l = new ArrayList(state.subscriptions.keySet());
            return (String[]) l.toArray(new String[l.size()]);
        }
    }

    /**
     * Acknowledges the events handed out up to ackSeqn (when above 0) and returns up to max
     * events, waiting up to msecs (-1: without limit) for the first one; an empty array when none
     * came.
     */
    public BrokerEvent[] getEvents(int max, long ackSeqn, int msecs) throws BrokerException
    {
        check();
        return broker.getEvents(state, max, ackSeqn, msecs, this);
    }

    public BrokerEvent getEvent(int msecs) throws BrokerException
    {
        BrokerEvent[] e = getEvents(1, -1, msecs);
        if (e.length == 0) {
            throw new BrokerTimeoutException("No event within " + msecs + " ms");
        }
        return e[0];
    }

    /** How many events getEvents may hand out at once when asked for fewer (at least one). */
    public void prime(int count) throws BrokerException
    {
        prefetch = Math.max(count, 1);
    }

    public int getPrefetch()
    {
        return prefetch;
    }

    public void acknowledge(long seqn) throws BrokerException
    {
        acknowledge(new long[] {seqn});
    }

    public void acknowledge(long[] seqns) throws BrokerException
    {
        check();
        broker.acknowledge(state, seqns);
    }

    public long getLastPublishSequenceNumber() throws BrokerException
    {
        check();
        return state.lastPublishSeq;
    }

    /** Makes a getEvents call waiting in another thread end with BrokerInterruptedException. */
    public void cancelGetEvents() throws BrokerException
    {
        broker.interrupt(state);
    }

    public void disconnect() throws BrokerException
    {
        if (connected) {
            connected = false;
            broker.disconnect(state);
        }
    }

    /** Removes the client and its queue from the broker. */
    public void destroy() throws BrokerException
    {
        connected = false;
        broker.destroy(state);
    }

    /**
     * Waits up to msecs for events for any of the clients whose polls are not suspended; returns
     * the polls whose clients have events.
     */
    public static BrokerClientPoll[] poll(BrokerClientPoll[] polls, int msecs) throws BrokerException
    {
        long end = System.currentTimeMillis() + msecs;
        while (true) {
            List ready = new ArrayList();
            InProcessBroker b = null;
            for (int i = 0; i < polls.length; i++) {
                BrokerClient c = polls[i].getBrokerClient();
                if (c == null || polls[i].getSuspend()) {
                    continue;
                }
                if (!c.connected) {
                    throw new BrokerInvalidClientException("Client is disconnected: " + c.state.id);
                }
                b = c.broker;
                if (c.broker.hasEvents(c.state)) {
                    ready.add(polls[i]);
                }
            }
            if (!ready.isEmpty()) {
                return (BrokerClientPoll[]) ready.toArray(new BrokerClientPoll[ready.size()]);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new BrokerTimeoutException("Poll timed out");
            }
            try {
                if (b != null) {
                    b.waitForAny(Math.min(left, 200));
                } else {
                    Thread.sleep(Math.min(left, 200));
                }
            } catch (InterruptedException e) {
                throw new BrokerInterruptedException("Poll interrupted");
            }
        }
    }
}
