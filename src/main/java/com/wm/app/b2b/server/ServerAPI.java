package com.wm.app.b2b.server;

import java.io.File;
import java.net.InetAddress;

/**
 * Facts about the running server for the services and tools in it.
 */
public class ServerAPI
{
    /** The content handler for the content type (see ContentManager). */
    public static ContentHandler getContentHandler(String contentType)
    {
        return ContentManager.getHandler(contentType);
    }

    /** The server's host name: watt.server.hostName, else the local host's. */
    public static String getServerName()
    {
        // This is read from the system properties, and an empty value counts as unset.
        String name = System.getProperty("watt.server.hostName");
        if (name != null && name.length() > 0)
            return name;
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /**
     * The port the current request came in on (from its listener key, "HTTPListener@5555"), else
     * the server's primary port, watt.server.port.
     */
    public static int getCurrentPort()
    {
        String key = InvokeState.getCurrentListenerKey();
        if (key != null)
        {
            // "HTTPListener@5555" gives 5555; a key with no '@' is parsed whole.
            int at = key.lastIndexOf('@');
            try
            {
                return Integer.parseInt(key.substring(at + 1));
            }
            catch (NumberFormatException e)
            {
            }
        }
        try
        {
            // The primary port is read from the system properties, and 5555 is used when it is
            // missing or not a number.
            return Integer.parseInt(System.getProperty("watt.server.port", "5555"));
        }
        catch (NumberFormatException e)
        {
            return 5555;
        }
    }

    public static File getPackageConfigDir(String pkgName)
    {
        return Server.getResources().getPackageConfigDir(pkgName);
    }
}
