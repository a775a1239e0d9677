package com.wm.app.b2b.server.mon;

import com.wm.util.Config;

/**
 * The proxy the server goes through for outbound HTTP (1), FTP (2) or HTTPS (3): its host, port
 * and user, from the server's settings.
 */
public class StructOutboundProxy
{
    /**
     * Row type - 1 holds one proxy type's host, port and user property names, so type 3 reads the
     * watt.net.secureProxy* settings.
     */
    static final String[][] PROPS = {
        { "watt.net.proxyHost", "watt.net.proxyPort", "watt.net.proxyUser" },
        { "watt.net.ftpProxyHost", "watt.net.ftpProxyPort", "watt.net.ftpProxyUser" },
        { "watt.net.secureProxyHost", "watt.net.secureProxyPort", "watt.net.secureProxyUser" } };

    String gHost;
    String gPort;
    String gUser;

    /**
     * The settings are read once here; later changes to them are not seen by this object.
     */
    StructOutboundProxy(String[] props)
    {
        gHost = Config.getProperty(props[0]);
        gPort = Config.getProperty(props[1]);
        gUser = Config.getProperty(props[2]);
    }

    public static StructOutboundProxy create(int type) throws ISMInvParamException
    {
        // Only 1 to PROPS.length (3) are accepted; 0 or 4 throws before any setting is read.
        if (type < 1 || type > PROPS.length) {
            throw new ISMInvParamException(new Integer(type));
        }
        return new StructOutboundProxy(PROPS[type - 1]);
    }

    public String getHost()
    {
        return gHost;
    }

    /** The port, or -1 when none is set. */
    public int getPort()
    {
        // Surrounding spaces are trimmed, so " 8080 " gives 8080; "80a" gives -1 like a missing
        // port.
        try {
            return gPort == null ? -1 : Integer.parseInt(gPort.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getUser()
    {
        return gUser;
    }
}
