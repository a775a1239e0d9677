package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The proxy server aliases, kept in config/proxy.cnf: each alias maps to its settings (host,
 * port, protocol, isDefault "Y"/"N", status, ...). A protocol has at most one default alias.
 */
public class ISProxyManager
{
    private static File gFile;
    private static Values gAliases = new Values();

    private ISProxyManager()
    {
    }

    /** Reads the aliases of the file (none when it does not exist yet). */
    public static synchronized void init(File file) throws IOException
    {
        gFile = file;
        // Replaces every alias held, including ones created before init.
        gAliases = file.exists() ? new XMLCoder(true).readFromFile(file) : new Values();
    }

    /**
     * Adds the alias (or replaces the one of that name) and saves the file; a new default takes
     * the place of the protocol's old one.
     */
    public static synchronized void createProxyServer(String alias, Values settings) throws IOException
    {
        if ("Y".equals(settings.getString("isDefault"))) {
            String protocol = settings.getString("protocol");
            for (Enumeration e = gAliases.keys(); e.hasMoreElements(); ) {
                Values other = gAliases.getValues((String) e.nextElement());
                // Protocols match ignoring case; a default without a protocol clears no other
                // default.
                if (other != null && protocol != null && protocol.equalsIgnoreCase(other.getString("protocol"))) {
                    other.put("isDefault", "N");
                }
            }
        }
        gAliases.put(alias, settings);
        // Before init no file is set, so changes stay in memory only.
        if (gFile != null) {
            new XMLCoder(true).writeToFile(gFile, gAliases);
        }
    }

}
