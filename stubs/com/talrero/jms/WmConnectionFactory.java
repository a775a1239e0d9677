// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import javax.jms.ConnectionFactory;

/** A connection factory configured with the broker host, name and client group, and SSL. */
public interface WmConnectionFactory extends ConnectionFactory
{
    String getBrokerHost();

    void setBrokerHost(String host);

    String getBrokerName();

    void setBrokerName(String name);

    void setClientGroup(String group);

    void setBrokerList(String list);

    Object getBrokerCluster();

    boolean isClusterFactory();

    boolean isCompositeClusterFactory();

    boolean getClusterPolicyOverride();

    int getClusterPolicy();

    int getMultiSendCount();

    void setSSLKeystore(String keystore);

    void setSSLKeystoreType(String type);

    void setSSLTruststore(String truststore);

    void setSSLTruststoreType(String type);

    void setSSLEncrypted(boolean encrypted);
}
