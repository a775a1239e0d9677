// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

/**
 * A connection factory that hands on to the javax.jms provider's factory: its class is named by
 * the system property com.talrero.jms.provider.connectionFactory (or .xaConnectionFactory), by
 * default the embedded ActiveMQ ones, made with the broker URL. The broker host is that URL, or a
 * host[:port] for tcp:// (port 61616 when none).
 */
public class WmConnectionFactoryImpl implements WmConnectionFactory, XAConnectionFactory
{
    private final boolean xa;
    private String brokerHost;
    private String brokerName;
    private String clientGroup;
    private String brokerList;
    private boolean sslEncrypted;
    private int clusterRefreshInterval;

    public WmConnectionFactoryImpl(boolean xa)
    {
        this.xa = xa;
    }

    private Object provider(boolean wantXA) throws JMSException
    {
        String cls = wantXA
            ? System.getProperty("com.talrero.jms.provider.xaConnectionFactory", "org.apache.activemq.ActiveMQXAConnectionFactory")
            : System.getProperty("com.talrero.jms.provider.connectionFactory", "org.apache.activemq.ActiveMQConnectionFactory");
        String url = brokerHost == null ? "vm://localhost?broker.persistent=false" : brokerHost;
        if (url.indexOf("://") < 0) {
            url = "tcp://" + (url.indexOf(':') < 0 ? url + ":61616" : url);
        }
        try {
            return Class.forName(cls).getConstructor(new Class[] {String.class}).newInstance(new Object[] {url});
        } catch (Exception e) {
            JMSException je = new JMSException("Cannot make the provider connection factory " + cls + ": " + e);
            je.setLinkedException(e);
            throw je;
        }
    }

    public Connection createConnection() throws JMSException
    {
        return ((ConnectionFactory) provider(false)).createConnection();
    }

    public Connection createConnection(String user, String password) throws JMSException
    {
        return ((ConnectionFactory) provider(false)).createConnection(user, password);
    }

    public XAConnection createXAConnection() throws JMSException
    {
        return ((XAConnectionFactory) provider(true)).createXAConnection();
    }

    public XAConnection createXAConnection(String user, String password) throws JMSException
    {
        return ((XAConnectionFactory) provider(true)).createXAConnection(user, password);
    }

    public boolean isXA()
    {
        return xa;
    }

    /** Whether the other factory leads to the same broker. */
    public boolean compareConnectionFactory(WmConnectionFactoryImpl other)
    {
        if (other == null) {
            return false;
        }
        return eq(brokerHost, other.brokerHost) && eq(brokerName, other.brokerName) && eq(clientGroup, other.clientGroup)
            && eq(brokerList, other.brokerList) && xa == other.xa;
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public int getClusterRefreshInterval()
    {
        return clusterRefreshInterval;
    }

    public String getBrokerHost()
    {
        return brokerHost;
    }

    public void setBrokerHost(String host)
    {
        brokerHost = host;
    }

    public String getBrokerName()
    {
        return brokerName;
    }

    public void setBrokerName(String name)
    {
        brokerName = name;
    }

    public void setClientGroup(String group)
    {
        clientGroup = group;
    }

    public void setBrokerList(String list)
    {
        brokerList = list;
    }

    public Object getBrokerCluster()
    {
        return brokerList == null ? "" : brokerList;
    }

    public boolean isClusterFactory()
    {
        return false;
    }

    public boolean isCompositeClusterFactory()
    {
        return false;
    }

    public boolean getClusterPolicyOverride()
    {
        return false;
    }

    /** No cluster policy: a single broker. */
    public int getClusterPolicy()
    {
        return 0;
    }

    public int getMultiSendCount()
    {
        return 1;
    }

    public void setSSLKeystore(String keystore)
    {
    }

    public void setSSLKeystoreType(String type)
    {
    }

    public void setSSLTruststore(String truststore)
    {
    }

    public void setSSLTruststoreType(String type)
    {
    }

    public void setSSLEncrypted(boolean encrypted)
    {
        sslEncrypted = encrypted;
    }

    public String toString()
    {
        return "WmConnectionFactory[" + brokerHost + "/" + brokerName + "]";
    }
}
