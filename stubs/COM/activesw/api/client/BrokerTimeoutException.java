// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

/** A failure reported by the broker. */
public class BrokerTimeoutException extends BrokerException
{
    public BrokerTimeoutException(String msg)
    {
        super(msg);
    }
}
