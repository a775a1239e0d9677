// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A client with administration rights: client groups and what they may publish and subscribe to,
 * event type definitions and infosets, and what the broker knows of clients.
 */
public class BrokerAdminClient extends BrokerClient
{
    public BrokerAdminClient(String brokerHost, String brokerName, String clientId, String clientGroup, String appName,
                             BrokerConnectionDescriptor desc) throws BrokerException
    {
        super(brokerHost, brokerName, clientId, clientGroup, appName, desc);
    }

    public static BrokerAdminClient newOrReconnectAdmin(String brokerHost, String brokerName, String clientId,
                                                        String clientGroup, String appName,
                                                        BrokerConnectionDescriptor desc) throws BrokerException
    {
        return new BrokerAdminClient(brokerHost, brokerName, clientId, clientGroup, appName, desc);
    }

    static class Group
    {
        String[] canPublish = new String[0];
        String[] canSubscribe = new String[0];
    }

    private Group group(String name) throws BrokerException
    {
        Group g = (Group) broker.groups.get(name);
        if (g == null) {
            throw new BrokerException("Unknown client group: " + name);
        }
        return g;
    }

    /**
     * The lifeCycle and storageType arguments are ignored in this stub, which keeps only the
     * group's publish and subscribe lists, while the library's client group takes them as its
     * properties.
     */
    public void createClientGroup(String name, int lifeCycle, int storageType) throws BrokerException
    {
        check();
        synchronized (broker) {
            if (broker.groups.containsKey(name)) {
                throw new BrokerClientGroupExistsException("Client group exists: " + name);
            }
            broker.groups.put(name, new Group());
        }
    }

    public String[] getClientGroupCanPublishList(String name) throws BrokerException
    {
        check();
        synchronized (broker) {
            return group(name).canPublish.clone();
        }
    }

    public void setClientGroupCanPublishList(String name, String[] types) throws BrokerException
    {
        check();
        synchronized (broker) {
            group(name).canPublish = types == null ? new String[0] : types.clone();
        }
    }

    public String[] getClientGroupCanSubscribeList(String name) throws BrokerException
    {
        check();
        synchronized (broker) {
            return group(name).canSubscribe.clone();
        }
    }

    public void setClientGroupCanSubscribeList(String name, String[] types) throws BrokerException
    {
        check();
        synchronized (broker) {
            group(name).canSubscribe = types == null ? new String[0] : types.clone();
        }
    }

    public BrokerAdminTypeDef getEventAdminTypeDef(String name) throws BrokerException
    {
        check();
        synchronized (broker) {
            BrokerAdminTypeDef d = (BrokerAdminTypeDef) broker.typeDefs.get(name);
            if (d == null) {
                throw new BrokerUnknownEventTypeException("Unknown event type: " + name);
            }
            return d;
        }
    }

    public Object getEventTypeDef(String name) throws BrokerException
    {
        return getEventAdminTypeDef(name);
    }

    public void setEventAdminTypeDef(BrokerAdminTypeDef def) throws BrokerException
    {
        check();
        BrokerPacked.validateEventTypeName(def.getTypeName());
        synchronized (broker) {
            broker.typeDefs.put(def.getTypeName(), def);
        }
    }

    /** Destroys the event type; without force it must have no subscribers. */
    public void destroyEventType(String name, boolean force) throws BrokerException
    {
        check();
        synchronized (broker) {
            if (!broker.typeDefs.containsKey(name)) {
                throw new BrokerUnknownEventTypeException("Unknown event type: " + name);
            }
            if (!force && getClientIdsWhichAreSubscribed(name).length > 0) {
                throw new BrokerException("Event type has subscribers: " + name);
            }
            broker.typeDefs.remove(name);
            broker.infosets.remove(name);
        }
    }

    public BrokerEvent getEventTypeInfoset(String typeName, String infosetName) throws BrokerException
    {
        check();
        synchronized (broker) {
            getEventAdminTypeDef(typeName);
            Map m = (Map) broker.infosets.get(typeName);
            return m == null ? null : (BrokerEvent) m.get(infosetName);
        }
    }

    public void setEventTypeInfoset(String typeName, String infosetName, BrokerEvent infoset) throws BrokerException
    {
        check();
        synchronized (broker) {
            getEventAdminTypeDef(typeName);
            Map m = (Map) broker.infosets.get(typeName);
            if (m == null) {
                m = new HashMap();
                broker.infosets.put(typeName, m);
            }
            m.put(infosetName, infoset.copy());
        }
    }

    public String[] getClientIdsWhichAreSubscribed(String typeName) throws BrokerException
    {
        check();
        synchronized (broker) {
            List l = new ArrayList();
            for (Iterator it = broker.clients.values().iterator(); it.hasNext();) {
                InProcessBroker.ClientState cs = (InProcessBroker.ClientState) it.next();
                if (cs.subscriptions.containsKey(typeName)) {
                    l.add(cs.id);
                }
            }
            return (String[]) l.toArray(new String[l.size()]);
        }
    }

    public BrokerClientInfo getClientInfoById(String clientId) throws BrokerException
    {
        check();
        synchronized (broker) {
            InProcessBroker.ClientState cs = (InProcessBroker.ClientState) broker.clients.get(clientId);
            if (cs == null) {
                throw new BrokerUnknownClientIdException("Unknown client: " + clientId);
            }
            BrokerClientInfo info = new BrokerClientInfo();
            info.client_id = cs.id;
            info.client_group = cs.group;
            info.app_name = cs.appName;
            info.can_share_state = cs.desc != null && cs.desc.stateShare;
            info.shared_event_ordering = cs.desc == null ? "Publisher" : cs.desc.sharedEventOrdering;
            info.sessions = new BrokerClientSession[cs.sessions];
            for (int i = 0; i < cs.sessions; i++) {
                info.sessions[i] = new BrokerClientSession();
                info.sessions[i].session_id = i + 1;
            }
            return info;
        }
    }
}
