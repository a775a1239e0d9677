// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

/** What the broker knows of a client: its identity, group, state sharing and sessions. */
public class BrokerClientInfo
{
    public String client_id;
    public String client_group;
    public String app_name;
    public boolean can_share_state;
    public String shared_event_ordering;
    public BrokerClientSession[] sessions;
}
