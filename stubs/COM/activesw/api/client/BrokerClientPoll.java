// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

/** A client to watch in BrokerClient.poll, with the caller's data; a suspended poll is skipped. */
public class BrokerClientPoll
{
    private BrokerClient client;
    private final int pollId;
    private final Object data;
    private volatile boolean suspend;

    public BrokerClientPoll(BrokerClient client, int pollId, Object data) throws BrokerException
    {
        if (client == null) {
            throw new BrokerInvalidClientException("No client to poll");
        }
        this.client = client;
        this.pollId = pollId;
        this.data = data;
    }

    public BrokerClient getBrokerClient()
    {
        return client;
    }

    public void setBrokerClient(BrokerClient client) throws BrokerException
    {
        if (client == null) {
            throw new BrokerInvalidClientException("No client to poll");
        }
        this.client = client;
    }

    public int getPollId()
    {
        return pollId;
    }

    public Object getData()
    {
        return data;
    }

    public boolean getSuspend()
    {
        return suspend;
    }

    public void setSuspend(boolean b)
    {
        suspend = b;
    }
}
