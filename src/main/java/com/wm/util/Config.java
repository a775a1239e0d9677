package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The server's settings. They live in the JVM's system properties under their "watt." names, so
 * that a setting made here is seen by System.getProperty and the whole set can be written back to
 * config/server.cnf (which the server itself reads and saves). Getters take the default first and
 * the name second.
 */
public class Config
{
    /** Client socket timeout, in seconds (0 waits for ever). */
    public static final String TIMEOUT_PROP = "watt.net.timeout";
    /** Host name or address this machine is known by; empty means the JVM's local host. */
    public static final String LOCALHOST_PROP = "watt.net.localhost";
    /** name=value pairs, separated by commas, set as system properties at startup. */
    public static final String SYSTEM_PROPS_PROP = "watt.config.systemProperties";
    /** User agents, separated by semicolons, whose requests log in again as the default user. */
    public static final String REAUTH_AGENTS_PROP = "watt.server.http.reauth.user-agent.list";

    /**
     * Set by processProperties; until then the timeout is 0.
     */
    private static int gTimeout = 0;
    /**
     * Cache for getLocalHost; null means the host is looked up on the next call.
     */
    private static InetAddress gLocalHost = null;
    private static ArrayList<String> gReAuthAgents = new ArrayList<String>();

    private Config()
    {
    }

    public static Properties getProperties()
    {
        return System.getProperties();
    }

    public static String getProperty(String key)
    {
        return System.getProperty(key);
    }

    /** The setting, or dflt when it is not set. */
    public static String getProperty(String dflt, String key)
    {
        String val = System.getProperty(key);
        return val == null ? dflt : val;
    }

    public static void setProperty(String key, String value)
    {
        // The cast picks the Object overload, so a null value removes the setting.
        setProperty(key, (Object) value);
    }

    /** Sets a setting; a null value removes it. */
    public static void setProperty(String key, Object value)
    {
        if (value == null) {
            // Properties refuses a null value, so null removes the key instead.
            System.getProperties().remove(key);
        } else {
            // A value that is not a String is held, but System.getProperty and the getters here
            // read it as not set.
            System.getProperties().put(key, value);
        }
    }

    /** "true" or "false" (in any case); anything else, or no setting, gives dflt. */
    public static boolean getBooleanProperty(boolean dflt, String key)
    {
        String val = System.getProperty(key);
        if (val != null) {
            val = val.trim();
            if (val.equalsIgnoreCase("true")) return true;
            if (val.equalsIgnoreCase("false")) return false;
        }
        return dflt;
    }

    /** The setting as an int; no setting, or one that is not a number, gives dflt. */
    public static int getIntProperty(int dflt, String key)
    {
        String val = System.getProperty(key);
        if (val != null) {
            try {
                // Trimmed first, so " 30 " gives 30 while "30s" gives dflt.
                return Integer.parseInt(val.trim());
            } catch (NumberFormatException e) {
            }
        }
        return dflt;
    }

    /** As getIntProperty, and a value below 1 also gives dflt. */
    public static int getPositiveIntProperty(int dflt, String key)
    {
        // "0" and "-5" both give dflt.
        int val = getIntProperty(dflt, key);
        return val > 0 ? val : dflt;
    }

    /** The client socket timeout in seconds, as processProperties read it. */
    public static int timeout()
    {
        return gTimeout;
    }

    /**
     * This machine's address: the host named by watt.net.localhost when set, else the JVM's local
     * host.
     */
    public static InetAddress getLocalHost() throws UnknownHostException
    {
        // A lookup that throws caches nothing, so the next call tries again.
        InetAddress addr = gLocalHost;
        if (addr != null) {
            return addr;
        }
        String name = getProperty(LOCALHOST_PROP);
        if (name != null && name.trim().length() > 0) {
            addr = InetAddress.getByName(name.trim());
        } else {
            addr = InetAddress.getLocalHost();
        }
        gLocalHost = addr;
        return addr;
    }

    /**
     * Reads the settings derived from others once they are all loaded: the client timeout and
     * the local host name.
     */
    public static void processProperties()
    {
        // A negative setting counts as 0, waiting for ever.
        gTimeout = Math.max(0, getIntProperty(0, TIMEOUT_PROP));
        // Drops the cached address so that a changed watt.net.localhost is resolved on the next
        // getLocalHost.
        gLocalHost = null;
    }

    /**
     * Applies the command line: "-port n" sets watt.server.port, "-debug n" sets watt.debug.level;
     * other arguments (such as "-log" and its value, or "-safeboot") are left to their readers.
     */
    public static void processCmdLine(String[] args)
    {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg == null) {
                continue;
            }
            // A flag as the last argument has no value and is ignored; otherwise the next argument
            // is taken as the value whatever it is, so "-port -debug" sets the port to "-debug".
            if (i + 1 < args.length) {
                if (arg.equalsIgnoreCase("-port")) {
                    // The ++i keeps the value from being read as a flag.
                    setProperty("watt.server.port", args[++i]);
                } else if (arg.equalsIgnoreCase("-debug")) {
                    setProperty("watt.debug.level", args[++i]);
                }
            }
        }
    }

    /**
     * Sets as system properties the name=value pairs listed (comma separated) in
     * watt.config.systemProperties.
     */
    public static void setupSystemProperties()
    {
        String list = getProperty(SYSTEM_PROPS_PROP);
        if (list == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();
            int eq = pair.indexOf('=');
            // A pair with no '=' or no name ("=x") is skipped; only the first '=' splits, so
            // "a=b=c" sets a to "b=c", and no value can hold a comma.
            if (eq > 0) {
                System.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Reads the re-authentication user agents (semicolon separated) from
     * watt.server.http.reauth.user-agent.list, in lower case for matching.
     */
    public static void setupReAuthAgentList()
    {
        ArrayList<String> list = new ArrayList<String>();
        String val = getProperty(REAUTH_AGENTS_PROP);
        if (val != null) {
            StringTokenizer st = new StringTokenizer(val, ";");
            while (st.hasMoreTokens()) {
                String agent = st.nextToken().trim();
                if (agent.length() > 0) {
                    // Kept in lower case, so agents are matched in lower case.
                    list.add(agent.toLowerCase());
                }
            }
        }
        // A new list replaces the old one, so a caller holding the old list keeps it unchanged.
        gReAuthAgents = list;
    }

    public static ArrayList<String> getReAuthAgentList()
    {
        return gReAuthAgents;
    }
}
