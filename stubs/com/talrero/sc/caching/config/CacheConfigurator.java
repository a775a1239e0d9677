// Stand-in for the maker's shared caching library (reads and writes the cluster settings). The
// settings live in the server's override file config/Caching/tangosol-coherence-override.xml (under
// the working directory, the server home), as ClusterConfig writes it: the member identity, the
// multicast listener and the unicast listener with its well-known addresses.
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.IMemberIdentityConfig;
import com.talrero.sc.caching.api.config.ISocketAddressConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CacheConfigurator
{
    public static final String OVERRIDE_FILE = "config/Caching/tangosol-coherence-override.xml";

    private static File file(String name)
    {
        return new File(name == null || name.length() == 0 ? OVERRIDE_FILE : name);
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

    /** Writes the settings file (the default one for a null name). */
    public void writeOperationalConfig(OperationalConfig cfg, String name) throws CacheConfigException
    {
        File f = file(name);
        try {
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            pw.println("<coherence>");
            pw.println("\t<cluster-config>");
            IMemberIdentityConfig id = cfg.getMemberIdentityConfig();
            if (id != null) {
                pw.println("\t\t<member-identity>");
                pw.println("\t\t\t<cluster-name>" + esc(id.getClusterName()) + "</cluster-name>");
                pw.println("\t\t\t<member-name>" + esc(id.getMemberName()) + "</member-name>");
                pw.println("\t\t</member-identity>");
            }
            MulticastConfig m = cfg.getMulticastConfiguration();
            if (m != null) {
                pw.println("\t\t<multicast-listener>");
                if (m.getMulticastAddress() != null) {
                    pw.println("\t\t\t<address>" + esc(m.getMulticastAddress().getAddress()) + "</address>");
                    pw.println("\t\t\t<port>" + m.getMulticastAddress().getPort() + "</port>");
                }
                pw.println("\t\t\t<time-to-live>" + m.getTimeToLive() + "</time-to-live>");
                pw.println("\t\t\t<join-timeout-milliseconds>" + m.getJoinTimeout() + "</join-timeout-milliseconds>");
                pw.println("\t\t</multicast-listener>");
            }
            UnicastConfig u = cfg.getUnicastConfiguration();
            if (u != null) {
                pw.println("\t\t<unicast-listener>");
                if (u.getDataAddress() != null) {
                    pw.println("\t\t\t<address>" + esc(u.getDataAddress().getAddress()) + "</address>");
                    pw.println("\t\t\t<port>" + u.getDataAddress().getPort() + "</port>");
                }
                pw.println("\t\t\t<well-known-addresses>");
                SocketAddressConfig[] w = u.getWellKnownAddresses();
                for (int i = 0; i < w.length; i++) {
                    pw.println("\t\t\t\t<socket-address id=\"" + (i + 1) + "\"><address>" + esc(w[i].getAddress())
                            + "</address><port>" + w[i].getPort() + "</port></socket-address>");
                }
                pw.println("\t\t\t</well-known-addresses>");
                pw.println("\t\t</unicast-listener>");
            }
            pw.println("\t</cluster-config>");
            pw.println("</coherence>");
            pw.close();
            if (pw.checkError())
                throw new IOException("write failed");
        } catch (IOException e) {
            throw new CacheConfigException("Cannot write " + f + ": " + e, e);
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

    private static String esc(String s)
    {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
