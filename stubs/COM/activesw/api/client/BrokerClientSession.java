// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

/** A connection (session) of a broker client. */
public class BrokerClientSession
{
    public int session_id;
    public String connection_id;
    public java.util.Date create_time;
}
