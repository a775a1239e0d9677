// Stand-in for the maker's shared caching library (the cluster's operational settings). It keeps
// the settings document it was read from (or a new one: coherence, cluster-config), so that what
// a caller adds to the document itself is written back with the settings.
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.CachingConfigException;
import com.talrero.sc.caching.api.config.IMemberIdentityConfig;
import com.talrero.sc.caching.api.config.IMulticastConfig;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OperationalConfig
{
    private MulticastConfig multicast;
    private UnicastConfig unicast;
    private IMemberIdentityConfig identity;
    private Document document;

    public MulticastConfig getMulticastConfiguration()
    {
        return multicast;
    }

    public void setMulticastConfiguration(MulticastConfig cfg)
    {
        multicast = cfg;
    }

    public IMulticastConfig getMulticastConfig()
    {
        return multicast;
    }

    public void setMulticastConfig(IMulticastConfig cfg)
    {
        multicast = (MulticastConfig) cfg;
    }

    public UnicastConfig getUnicastConfiguration()
    {
        return unicast;
    }

    public void setUnicastConfiguration(UnicastConfig cfg)
    {
        unicast = cfg;
    }

    public IMemberIdentityConfig getMemberIdentityConfig()
    {
        return identity;
    }

    public void setMemberIdentityConfig(IMemberIdentityConfig cfg)
    {
        identity = cfg;
    }

    /** The settings document: the one read, or a new one. */
    public Document getDocument()
    {
        if (document == null) {
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new CacheConfigException("No XML parser: " + e, e);
            }
            document.appendChild(document.createElement("coherence"));
            clusterConfig(document);
        }
        return document;
    }

    void setDocument(Document doc)
    {
        document = doc;
    }

    /** The cluster-config element of the document, added under the root when missing. */
    static Element clusterConfig(Document doc)
    {
        Element root = doc.getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "cluster-config".equals(n.getNodeName()))
                return (Element) n;
        }
        return (Element) root.appendChild(doc.createElement("cluster-config"));
    }

    /** Ports must be 1 to 65535 and the time to live 0 to 255. */
    public void validate() throws CacheConfigException
    {
        if (unicast != null && unicast.getDataAddress() != null)
            checkPort(unicast.getDataAddress().getPort());
        if (multicast != null) {
            if (multicast.getMulticastAddress() != null)
                checkPort(multicast.getMulticastAddress().getPort());
            if (multicast.getTimeToLive() < 0 || multicast.getTimeToLive() > 255)
                throw new CacheConfigException("Invalid time to live: " + multicast.getTimeToLive());
        }
    }

    /** validate, and the member identity's cluster name. */
    public void validateConfig() throws CachingConfigException
    {
        try {
            validate();
        } catch (CacheConfigException e) {
            throw new CachingConfigException(e.getMessage());
        }
        if (identity instanceof MemberIdentityConfig)
            ((MemberIdentityConfig) identity).validateConfig();
    }

    private static void checkPort(int port)
    {
        if (port < 1 || port > 65535)
            throw new CacheConfigException("Invalid port: " + port);
    }
}
