// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

/**
 * How a client connects: authentication, SSL, state sharing and reconnect settings. The
 * in-process broker keeps them for the client; it checks the user and password when a broker user
 * list is set (see InProcessBroker.setUser).
 */
public class BrokerConnectionDescriptor
{
    boolean priorityOrdering;
    boolean automaticReconnect;
    boolean stateShare;
    String sharedEventOrdering = "Publisher";
    boolean forcedReconnect;
    boolean connectionShare = true;
    int connectionShareLimit;
    String user;
    String password;
    boolean sslEncrypted;
    String certificateFile;
    boolean redeliveryCountEnabled;
    boolean automaticRedeliveryCount;
    int keepAliveDuration;

    public void setPriorityOrdering(boolean b)
    {
        priorityOrdering = b;
    }

    public void setAutomaticReconnect(boolean b)
    {
        automaticReconnect = b;
    }

    public void setStateShare(boolean b)
    {
        stateShare = b;
    }

    public boolean getStateShare()
    {
        return stateShare;
    }

    public void setSharedEventOrdering(String ordering) throws BrokerException
    {
        if (!"Publisher".equals(ordering) && !"None".equals(ordering)) {
            throw new BrokerException("Invalid shared event ordering: " + ordering);
        }
        sharedEventOrdering = ordering;
    }

    public void setForcedReconnect(boolean b)
    {
        forcedReconnect = b;
    }

    public void setConnectionShare(boolean b)
    {
        connectionShare = b;
    }

    public void setConnectionShareLimit(int limit)
    {
        connectionShareLimit = limit;
    }

    public void setAuthInfo(String user, String password) throws BrokerException
    {
        this.user = user;
        this.password = password;
    }

    /**
     * Only the certificate file is kept; the trust store, the two store types and the password are
     * ignored in this stub, while the library's descriptor uses them to set up its SSL connection.
     */
    public void setSSLCertificate(String certFile, String trustStore, KeystoreType keyType, TruststoreType trustType,
                                  String password) throws BrokerException
    {
        this.certificateFile = certFile;
    }

    public void setSSLEncrypted(boolean b) throws BrokerException
    {
        sslEncrypted = b;
    }

    public void setRedeliveryCountEnabled(boolean b) throws BrokerException
    {
        redeliveryCountEnabled = b;
    }

    public void setAutomaticRedeliveryCount(boolean b) throws BrokerException
    {
        automaticRedeliveryCount = b;
    }

    /**
     * Only the duration is kept; max and retries are ignored in this stub, while the library uses
     * them for its keep-alive checks.
     */
    public void setKeepAlive(int duration, int max, int retries) throws BrokerException
    {
        keepAliveDuration = duration;
    }
}
