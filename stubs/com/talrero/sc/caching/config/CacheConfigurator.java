// Stand-in for the maker's shared caching library (reads and writes the cluster settings). The
// settings live in the server's override file config/Caching/tangosol-coherence-override.xml (under
// the working directory, the server home, or the configuration root a tool names), as ClusterConfig
// writes it: the member identity, the multicast listener and the unicast listener with its
// well-known addresses; the rest of the file (such as its logging-config) is written back as read.
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.IMemberIdentityConfig;
import com.talrero.sc.caching.api.config.IMulticastConfig;
import com.talrero.sc.caching.api.config.ISocketAddressConfig;
import com.talrero.sc.caching.api.config.IWmOperationalOverrideConfigurator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheConfigurator implements IWmOperationalOverrideConfigurator
{
    public static final String OVERRIDE_FILE = "config/Caching/tangosol-coherence-override.xml";

    /**
     * The named file, or the default one: under the shared components' configuration root when
     * the system property com.talrero.sc.config.configRoot names one, else under the working
     * directory.
     */
    private static File file(String name)
    {
        if (name != null && name.length() > 0)
            return new File(name);
        String root = System.getProperty("com.talrero.sc.config.configRoot");
        return root == null ? new File(OVERRIDE_FILE) : new File(root, OVERRIDE_FILE.substring("config/".length()));
    }

    public OperationalConfig createOperationalConfig()
    {
        OperationalConfig cfg = new OperationalConfig();
        cfg.setMemberIdentityConfig(new MemberIdentityConfig());
        cfg.setMulticastConfiguration(new MulticastConfig());
        UnicastConfig uni = new UnicastConfig();
        uni.setDataAddress(new SocketAddressConfig(localHost(), 24547));
        cfg.setUnicastConfiguration(uni);
        return cfg;
    }

    /**
     * A multicast address and port for discovery, the same on every member with the same cluster
     * version (an administratively scoped group address and a port from 30000 up).
     */
    public ISocketAddressConfig createDefaultSocketAddressConfig(OperationalConfig cfg, String version, String name, boolean multicast)
    {
        int h = Math.abs((version + ":" + (name == null ? "" : name)).hashCode());
        if (multicast)
            return new SocketAddressConfig("239.192.0." + (1 + h % 254), 30000 + h % 1000);
        return new SocketAddressConfig(localHost(), 24547);
    }

    /** Reads the settings file (the default one for an empty name). */
    public OperationalConfig readOperationalConfig(String name) throws CacheConfigException
    {
        File f = file(name);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            Element root = doc.getDocumentElement();
            OperationalConfig cfg = new OperationalConfig();
            cfg.setDocument(doc);

            Element id = child(root, "member-identity");
            if (id != null) {
                MemberIdentityConfig mid = new MemberIdentityConfig();
                mid.setClusterName(text(id, "cluster-name"));
                mid.setMemberName(text(id, "member-name"));
                cfg.setMemberIdentityConfig(mid);
            }
            Element mc = child(root, "multicast-listener");
            if (mc != null) {
                MulticastConfig m = new MulticastConfig();
                if (text(mc, "address") != null)
                    m.setMulticastAddress(new SocketAddressConfig(text(mc, "address"), number(mc, "port", 0)));
                m.setTimeToLive(number(mc, "time-to-live", 1));
                m.setJoinTimeout(number(mc, "join-timeout-milliseconds", -1));
                cfg.setMulticastConfiguration(m);
            }
            Element uc = child(root, "unicast-listener");
            if (uc != null) {
                UnicastConfig u = new UnicastConfig();
                u.setDataAddress(new SocketAddressConfig(text(uc, "address"), number(uc, "port", 24547)));
                Element wka = child(uc, "well-known-addresses");
                if (wka != null) {
                    NodeList sa = wka.getElementsByTagName("socket-address");
                    SocketAddressConfig[] addrs = new SocketAddressConfig[sa.getLength()];
                    for (int i = 0; i < addrs.length; i++) {
                        Element e = (Element) sa.item(i);
                        addrs[i] = new SocketAddressConfig(text(e, "address"), number(e, "port", 0));
                    }
                    u.setWellKnownAddresses(addrs);
                }
                cfg.setUnicastConfiguration(u);
            }
            return cfg;
        } catch (Exception e) {
            throw new CacheConfigException("Cannot read " + f + ": " + e, e);
        }
    }

    /**
     * Writes the settings file (the default one for a null name): the settings document with its
     * member-identity, multicast-listener and unicast-listener elements made from the settings.
     */
    public void writeOperationalConfig(OperationalConfig cfg, String name) throws CacheConfigException
    {
        File f = file(name);
        Document doc = cfg.getDocument();
        Element cc = OperationalConfig.clusterConfig(doc);
        IMemberIdentityConfig id = cfg.getMemberIdentityConfig();
        if (id != null) {
            Element e = doc.createElement("member-identity");
            add(e, "cluster-name", id.getClusterName());
            add(e, "member-name", id.getMemberName());
            replace(cc, e);
        }
        MulticastConfig m = cfg.getMulticastConfiguration();
        if (m != null) {
            Element e = doc.createElement("multicast-listener");
            if (m.getMulticastAddress() != null) {
                add(e, "address", m.getMulticastAddress().getAddress());
                add(e, "port", String.valueOf(m.getMulticastAddress().getPort()));
            }
            add(e, "time-to-live", String.valueOf(m.getTimeToLive()));
            add(e, "join-timeout-milliseconds", String.valueOf(m.getJoinTimeout()));
            replace(cc, e);
        }
        UnicastConfig u = cfg.getUnicastConfiguration();
        if (u != null) {
            Element e = doc.createElement("unicast-listener");
            if (u.getDataAddress() != null) {
                add(e, "address", u.getDataAddress().getAddress());
                add(e, "port", String.valueOf(u.getDataAddress().getPort()));
            }
            Element wka = add(e, "well-known-addresses", null);
            SocketAddressConfig[] w = u.getWellKnownAddresses();
            for (int i = 0; i < w.length; i++) {
                Element sa = add(wka, "socket-address", null);
                sa.setAttribute("id", String.valueOf(i + 1));
                add(sa, "address", w[i].getAddress());
                add(sa, "port", String.valueOf(w[i].getPort()));
            }
            replace(cc, e);
        }
        try {
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            trim(doc.getDocumentElement());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            t.transform(new DOMSource(doc), new StreamResult(f));
        } catch (Exception e) {
            throw new CacheConfigException("Cannot write " + f + ": " + e, e);
        }
    }

    public IMulticastConfig createMulticastConfig(OperationalConfig cfg, ISocketAddressConfig address, int timeToLive, int joinTimeout)
    {
        MulticastConfig m = new MulticastConfig();
        m.setMulticastSocketAddress(address);
        m.setTimeToLive(timeToLive);
        m.setJoinTimeout(joinTimeout);
        return m;
    }

    private static Element add(Element parent, String name, String text)
    {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    /** Puts the element in place of the parent's child of its name, or appends it. */
    private static void replace(Element parent, Element e)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(e.getNodeName())) {
                parent.replaceChild(e, n);
                return;
            }
        }
        parent.appendChild(e);
    }

    /** Drops the white space between elements, so that the output is indented afresh. */
    private static void trim(Node node)
    {
        Node n = node.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0 && node.getChildNodes().getLength() > 1)
                node.removeChild(n);
            else
                trim(n);
            n = next;
        }
    }

    private static Element child(Element parent, String name)
    {
        NodeList l = parent.getElementsByTagName(name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static int number(Element parent, String name, int dflt)
    {
        String t = text(parent, name);
        try {
            return t == null ? dflt : Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String localHost()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}
