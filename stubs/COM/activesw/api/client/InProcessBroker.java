// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import com.wm.data.IData;
import com.wm.msg.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The broker that the client classes talk to: one per host and broker name, in this JVM, running
 * once started (see get). It keeps client groups, event type definitions and infosets, and clients; a
 * client keeps its subscriptions and its queue of events while it is disconnected, until it is
 * destroyed. A published event goes to every client subscribed to its type whose filter it passes,
 * a delivered one to the named client. An event handed out stays unacknowledged until the client
 * acknowledges it; unacknowledged events go back to the queue, with their redelivery count raised,
 * when the client reconnects.
 */
public class InProcessBroker
{
    private static final Map brokers = new HashMap();

    final String host;
    final String name;
    final Map clients = new LinkedHashMap();
    final Map groups = new HashMap();
    final Map typeDefs = new LinkedHashMap();
    final Map infosets = new HashMap();
    private long nextEventId = 1;
    /** Users and passwords; when empty, connections are not authenticated. */
    private final Map users = new HashMap();

    private InProcessBroker(String host, String name)
    {
        this.host = host;
        this.name = name;
    }

    private static String key(String host, String name)
    {
        return host.toLowerCase() + "|" + (name == null ? "" : name);
    }

    /**
     * The running broker at the host with the name (a null or empty name: the host's default
     * broker). Brokers run once started, by start or by the system property
     * COM.activesw.api.client.brokers (host[/name], separated by commas).
     */
    public static synchronized InProcessBroker get(String host, String name) throws BrokerException
    {
        if (host == null || host.length() == 0) {
            throw new BrokerNotRunningException("No broker host");
        }
        String started = System.getProperty("COM.activesw.api.client.brokers");
        if (started != null) {
            String[] list = started.split(",");
            for (int i = 0; i < list.length; i++) {
                String h = list[i].trim();
                String n = null;
                int slash = h.indexOf('/');
                if (slash >= 0) {
                    n = h.substring(slash + 1);
                    h = h.substring(0, slash);
                }
                if (h.length() > 0 && !brokers.containsKey(key(h, n))) {
                    brokers.put(key(h, n), new InProcessBroker(h, n));
                }
            }
        }
        InProcessBroker b = (InProcessBroker) brokers.get(key(host, name));
        if (b == null && (name == null || name.length() == 0)) {
            // the host's only broker answers for its default name
            for (java.util.Iterator it = brokers.values().iterator(); it.hasNext();) {
                InProcessBroker x = (InProcessBroker) it.next();
                if (x.host.equalsIgnoreCase(host)) {
                    b = x;
                    break;
                }
            }
        }
        if (b == null) {
            throw new BrokerNotRunningException("No broker running at " + host + (name == null ? "" : " named " + name));
        }
        return b;
    }

    /** Starts a broker at the host with the name, in this JVM. */
    public static synchronized InProcessBroker start(String host, String name)
    {
        InProcessBroker b = (InProcessBroker) brokers.get(key(host, name));
        if (b == null) {
            b = new InProcessBroker(host, name);
            brokers.put(key(host, name), b);
        }
        return b;
    }

    /** Stops every broker of this JVM, dropping their clients, groups and types. */
    public static synchronized void reset()
    {
        brokers.clear();
    }

    public synchronized void setUser(String user, String password)
    {
        users.put(user, password);
    }

    /** Client state kept by the broker. */
    static class ClientState
    {
        final String id;
        String group;
        String appName;
        BrokerConnectionDescriptor desc;
        final Map subscriptions = new LinkedHashMap(); // type -> List of filter sources
        final LinkedList queue = new LinkedList();
        final LinkedHashMap unacked = new LinkedHashMap(); // Long seq -> BrokerEvent
        long nextSeq = 1;
        long lastPublishSeq;
        int sessions;
        boolean interrupted;

        ClientState(String id)
        {
            this.id = id;
        }
    }

    synchronized ClientState connect(String clientId, String group, String appName, BrokerConnectionDescriptor desc)
        throws BrokerException
    {
        if (!users.isEmpty()) {
            String pw = desc == null || desc.user == null ? null : (String) users.get(desc.user);
            if (pw == null || !pw.equals(desc.password)) {
                throw new BrokerException("Authentication failed for client " + clientId);
            }
        }
        if (clientId == null || clientId.length() == 0) {
            clientId = "#" + (nextEventId++);
        }
        ClientState cs = (ClientState) clients.get(clientId);
        if (cs == null) {
            cs = new ClientState(clientId);
            // The group is taken as given and never looked up in groups; a broker refuses a client
            // group it has not defined.
            cs.group = group;
            cs.appName = appName;
            clients.put(clientId, cs);
        } else {
            // reconnect: what was handed out and not acknowledged is redelivered
            List back = new ArrayList(cs.unacked.values());
            cs.unacked.clear();
            for (int i = back.size() - 1; i >= 0; i--) {
                BrokerEvent be = (BrokerEvent) back.get(i);
                be.redeliveryCount++;
                cs.queue.addFirst(be);
            }
        }
        cs.desc = desc;
        cs.sessions++;
        return cs;
    }

    synchronized void disconnect(ClientState cs)
    {
        if (cs.sessions > 0) {
            cs.sessions--;
        }
        notifyAll();
    }

    synchronized void destroy(ClientState cs)
    {
        clients.remove(cs.id);
        notifyAll();
    }

    synchronized void subscribe(ClientState cs, String type, String filter)
    {
        List l = (List) cs.subscriptions.get(type);
        if (l == null) {
            l = new ArrayList();
            cs.subscriptions.put(type, l);
        }
        String f = filter == null ? "" : filter;
        if (!l.contains(f)) {
            l.add(f);
        }
    }

    synchronized void cancel(ClientState cs, String type, String filter)
    {
        List l = (List) cs.subscriptions.get(type);
        if (l == null) {
            return;
        }
        if (filter == null) {
            cs.subscriptions.remove(type);
        } else {
            l.remove(filter);
            if (l.isEmpty()) {
                cs.subscriptions.remove(type);
            }
        }
    }

    /** Publishes to the subscribers, or delivers to destId when it is given; returns the count. */
    synchronized int publish(ClientState from, BrokerEvent be, String destId) throws BrokerException
    {
        BrokerEvent ev = be.copy();
        ev.eventId = String.valueOf(nextEventId++);
        from.lastPublishSeq++;
        int n = 0;
        if (destId != null) {
            ClientState to = (ClientState) clients.get(destId);
            if (to == null) {
                throw new BrokerUnknownClientIdException("Unknown client: " + destId);
            }
            enqueue(to, ev);
            n = 1;
        } else {
            for (Iterator it = clients.values().iterator(); it.hasNext();) {
                ClientState cs = (ClientState) it.next();
                List filters = (List) cs.subscriptions.get(be.getTypeName());
                if (filters != null && passes(filters, ev.getFields(), cs)) {
                    enqueue(cs, ev.copy());
                    n++;
                }
            }
        }
        notifyAll();
        return n;
    }

    private boolean passes(List filters, IData fields, ClientState cs)
    {
        for (int i = 0; i < filters.size(); i++) {
            try {
                if (new Filter((String) filters.get(i)).isSatisfied(fields, Locale.ROOT)) {
                    return true;
                }
            } catch (RuntimeException e) {
                // a filter that cannot be evaluated on this event rejects it
            }
        }
        return false;
    }

    private void enqueue(ClientState cs, BrokerEvent ev)
    {
        ev.redeliveryCount = 0;
        cs.queue.addLast(ev);
    }

    /** Acknowledges everything handed out up to ackSeqn (when above 0), then waits for events. */
    synchronized BrokerEvent[] getEvents(ClientState cs, int max, long ackSeqn, int msecs, BrokerClient client)
        throws BrokerException
    {
        if (ackSeqn > 0) {
            for (Iterator it = cs.unacked.keySet().iterator(); it.hasNext();) {
                if (((Long) it.next()).longValue() <= ackSeqn) {
                    it.remove();
                }
            }
        }
        long end = System.currentTimeMillis() + Math.max(msecs, 0);
        while (cs.queue.isEmpty()) {
            if (cs.interrupted) {
                cs.interrupted = false;
                throw new BrokerInterruptedException("getEvents cancelled");
            }
            if (!clients.containsKey(cs.id)) {
                throw new BrokerInvalidClientException("Client destroyed: " + cs.id);
            }
            long left = end - System.currentTimeMillis();
            if (msecs >= 0 && left <= 0) {
                return new BrokerEvent[0];
            }
            try {
                wait(msecs < 0 ? 0 : left);
            } catch (InterruptedException e) {
                throw new BrokerInterruptedException("Interrupted");
            }
        }
        int n = Math.min(max <= 0 ? 1 : max, cs.queue.size());
        BrokerEvent[] r = new BrokerEvent[n];
        for (int i = 0; i < n; i++) {
            BrokerEvent be = (BrokerEvent) cs.queue.removeFirst();
            be.receiptSequenceNumber = cs.nextSeq++;
            cs.unacked.put(Long.valueOf(be.receiptSequenceNumber), be);
            BrokerEvent out = be.copy();
            out.receiptSequenceNumber = be.receiptSequenceNumber;
            out.redeliveryCount = be.redeliveryCount;
            r[i] = out;
        }
        return r;
    }

    synchronized void acknowledge(ClientState cs, long[] seqs)
    {
        for (int i = 0; i < seqs.length; i++) {
            cs.unacked.remove(Long.valueOf(seqs[i]));
        }
    }

    synchronized void interrupt(ClientState cs)
    {
        cs.interrupted = true;
        notifyAll();
    }

    synchronized boolean hasEvents(ClientState cs)
    {
        return !cs.queue.isEmpty();
    }

    synchronized void waitForAny(long millis) throws InterruptedException
    {
        wait(millis);
    }
}
