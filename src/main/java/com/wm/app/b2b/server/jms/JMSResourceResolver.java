package com.wm.app.b2b.server.jms;

import com.talrero.jms.impl.WmXASessionImpl;
import com.wm.app.b2b.server.jca.transactions.ResourceResolutionException;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.ResourceResolverIf;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.XAResource;

public class JMSResourceResolver implements ResourceResolverIf {

    /**
     * A map of the resolved XAResource to its corresponding XRID.
     */
    private Map<XAResource, String> _map = new HashMap<XAResource, String>();

    /**
     * Called when an XAResource is being released
     *
     * @param xar the resource to release
     * @return true if the resource was known to this resolver
     */
    public boolean release(XAResource xar) {
        // A null lookup result means the resource is unknown; entries are never stored with a null
        // XRID because resolve only puts the XRID it was given.
        String xrid = _map.get(xar);
        boolean released = false;
        if (xrid != null) {
            released = true;
            _map.remove(xar);
        }
        return released;
    }

    /**
     * Resolves an XAResource for the given XRID, e.g. during recovery.
     *
     * @throws com.wm.app.b2b.server.jca.transactions.ResourceResolutionException
     *
     */
    public XAResource resolve(String xrid) throws ResourceResolutionException {
        ConnectionAlias connAlias = null;
        XAResource resource = null;
        // The runtime configuration is only set once the subsystem has started, so resolving
        // before startup fails on a null configuration.
        RuntimeConfiguration rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
        try {
            String connAliasStr = parseConnectionAlias(xrid);
            connAlias = rt.getConnectionAlias(connAliasStr);
            // broker URL if any present
            String brokerURL = parseBrokerURL(xrid);
            TransactedSession tSession = null;
            // An XRID without a broker part, or with a blank one, yields a null broker URL, so the
            // session is created against the alias's default connection.
            if (brokerURL == null) {
                tSession = connAlias.createTransactedSession("DEFAULT_CONSUMER_ASSET");
            } else {
                tSession = connAlias.createTransactedSession("DEFAULT_CONSUMER_ASSET",
                                                             brokerURL);
            }
            Session session = tSession._session;
            if (session instanceof XAResource) {
                resource = (XAResource)session;
                // Remembering the resource lets release report whether it came from this resolver;
                // a session that is not an XAResource is not recorded and null is returned.
                _map.put(resource, xrid);
            }
        } catch (JMSSubsystemException e) {
            throw new ResourceResolutionException(e);
        }
        return resource;
    }

    public static void registerMe() {
        ResourceResolver.registerResolver(new JMSResourceResolver());
    }

    /**
     * Parses the connection alias from the given XRID
     *
     * @param xrid for which connection alias need to get parsed
     * @return connection alias name parsed from the given XRID
     */
    public static String parseConnectionAlias(String xrid) {
        // Without the delimiter the whole XRID is taken as the alias name, so "orders" and
        // "orders\DELIM" both give "orders".
        int index = xrid.indexOf(DELIM);
        String connAlias = xrid;
        if (index != -1)
            connAlias = xrid.substring(0, index);
        return connAlias;
    }

    /**
     * Forms XRID from the given connection alias name and brokerURL
     *
     * @param connectionAlias connection alias name
     * @param brokerURL broker URL, may be null or blank
     * @return the XRID
     */
    public static String formXRID(String connectionAlias, String brokerURL) {
        String xrid = null;
        // A null or whitespace-only broker URL gives an XRID equal to the alias name, which
        // parseBrokerURL reads back as null.
        if (brokerURL == null || brokerURL.trim().length() == 0)
            xrid = connectionAlias;
        else {
            // Spaces are encoded as the blank token so the XRID holds no spaces; parseBrokerURL
            // reverses this, e.g. "a b" becomes "a\BLANKb" and back.
            String canonicalizedBrokerName = brokerURL.replace(" ", BLANK);
            xrid =new StringBuffer(connectionAlias).
                    append(DELIM).
                    append(canonicalizedBrokerName).toString();
        }
        return xrid;
    }

    /*
    * Forms XRID of the given connection and resource
    */
    public static String formXRID(String connectionAlias, WmXASessionImpl resource) throws JMSException {
        String xrid = null;
        // The broker name is only encoded when the clustering class is on the classpath; otherwise
        // every XRID for an alias is just the alias name.
        if (isBrokerClusteringAvailable) {
            String brokerName = resource.getBrokerName();
            xrid = formXRID(connectionAlias, brokerName);
        } else {
            xrid = connectionAlias;
        }
        return xrid;

    }

    /**
     * Parses the broker URL from the given XRID
     *
     * @param xrid for which broker URL need to get parsed
     * @return broker URL parsed from the given XRID
     */
    public static String parseBrokerURL(String xrid) {
        int index = xrid.indexOf(DELIM);
        String brokerURL = null;
        String canonicalisedBrokerURL = null;
        if (index != -1) {
            // Everything after the first delimiter is the broker part; a blank remainder is
            // treated as absent and null is returned.
            canonicalisedBrokerURL = xrid.substring(index + DELIM.length());
            if (canonicalisedBrokerURL.trim().length() != 0)
                brokerURL = canonicalisedBrokerURL.replace(BLANK, " ");
        }
        return brokerURL;
    }


    /**
     * These tokens must not appear in alias names, since parsing splits at the first occurrence of
     * the delimiter.
     */
    private static final String DELIM = "\\DELIM";
    private static final String BLANK = "\\BLANK";
    private static boolean isBrokerClusteringAvailable = false;

    static {
        Object c = null;
        try {
            // The flag is decided once at class load by probing for the clustering connection
            // class; a missing class just leaves it false.
            c = Class.forName("com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl");
        } catch (ClassNotFoundException e) {
            //ignore
        }

        if (c != null)
            isBrokerClusteringAvailable = true;
        else isBrokerClusteringAvailable = false;
    }

}
