package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The server's listeners, kept by the ListenerManager of the package each belongs to (its
 * listeners are in the package's config/listeners.cnf), and the listener factories that make
 * them. init registers the HTTP and HTTPS factories and sets up the WmRoot package's listeners:
 * the primary port (watt.server.port; an HTTP listener is installed on it when WmRoot's
 * configuration has none) and the diagnostic port. A package's listeners start when the package
 * is loaded (processPackage) and stop when it is unloaded.
 */
public class ListenerAdmin
{
    public static final String ROOT_PACKAGE = "WmRoot";
    public static final String HTTP_FACTORY = "webMethods/HTTP";
    public static final String HTTPS_FACTORY = "webMethods/HTTPS";
    static final String CONFIG_FILE = "listeners.cnf";
    static final String PRIMARY_PORT_PROPERTY = "watt.server.port";

    /**
     * getManager is synchronized so each package gets one manager. The Hashtables guard only
     * single calls.
     */
    private static final Hashtable<String, ListenerManager> gManagers = new Hashtable<String, ListenerManager>();
    private static final Hashtable<String, ListenerFactory> gFactories = new Hashtable<String, ListenerFactory>();
    private static ServerListenerIf gPrimary;
    private static boolean gReady = false;

    public static synchronized void init()
    {
        // gReady is false while the listeners are being set up.
        gReady = false;
        // The factories come first because both bootstraps below make their listeners through
        // them.
        registerFactory(new wm.server.net.HTTPListenerFactory(HTTP_FACTORY, false));
        registerFactory(new wm.server.net.HTTPListenerFactory(HTTPS_FACTORY, true));
        ListenerManager root = getManager(ROOT_PACKAGE);
        bootstrapPrimary(root);
        bootstrapDiagnostic(root);
        JournalLogger.logInfo(5, 25);
        gReady = true;
    }

    /** Whether init has set the listeners up. */
    public static boolean isReady()
    {
        return gReady;
    }

    public static void registerFactory(ListenerFactory factory)
    {
        // A factory with the same key replaces the earlier one.
        gFactories.put(factory.getKey(), factory);
        JournalLogger.logDebugPlus(3, 16, 70, factory.getKey());
    }

    public static ListenerFactory getFactory(String key)
    {
        // Hashtable.get throws on a null key, hence the check.
        return key == null ? null : gFactories.get(key);
    }

    /** The manager of the package's listeners, made (and its configuration loaded) when new. */
    static synchronized ListenerManager getManager(String pkgName)
    {
        ListenerManager m = gManagers.get(pkgName);
        if (m == null) {
            m = new ListenerManager(pkgName);
            m.setConfigLocation(new File(Server.getResources().getPackageConfigDir(pkgName), CONFIG_FILE));
            m.load();
            gManagers.put(pkgName, m);
        }
        return m;
    }

    /** An HTTP listener on the primary port when WmRoot's configuration has no listener there. */
    private static void bootstrapPrimary(ListenerManager root)
    {
        // 5555 is the port when watt.server.port is unset.
        int port = Config.getIntProperty(5555, PRIMARY_PORT_PROPERTY);
        ServerListenerIf[] ls = root.listListeners();
        if (ls != null) {
            for (int i = 0; i < ls.length; i++) {
                // startsWith("HTTP") also matches HTTPS, so an HTTPS listener on the port counts
                // as the primary one.
                if (ls[i].getPort() == port && ls[i].getProtocol().startsWith("HTTP")) {
                    gPrimary = ls[i];
                    return;
                }
            }
        }
        Values props = new Values();
        props.put("port", Integer.valueOf(port));
        props.put("pkg", ROOT_PACKAGE);
        props.put("enabled", "true");
        try {
            ServerListenerIf l = getFactory(HTTP_FACTORY).createListener(props);
            root.bootstrapListener(l);
            gPrimary = l;
        } catch (Exception e) {
            JournalLogger.logWarning(8, 70, "HTTPListener@" + port);
        }
    }

    /** The diagnostic listener on the diagnostic port, kept with WmRoot's listeners. */
    private static void bootstrapDiagnostic(ListenerManager root)
    {
        Values props = Values.use(root.getDiagnosticListenerSettings());
        String port = props.getString("port");
        ServerListenerIf[] ls = root.listListeners();
        if (ls != null) {
            for (int i = 0; i < ls.length; i++) {
                // A diagnostic listener already in the configuration is left as it is, so there is
                // never a second one.
                if (ListenerManager.DIAGNOSTIC_LISTENER.equals(ls[i].getProperties().getString(ListenerManager.LISTENER_TYPE_KEY))) {
                    return;
                }
            }
        }
        try {
            // A missing or non-numeric port makes Integer.valueOf throw. The failure is logged and
            // no diagnostic listener is made.
            props.put("port", Integer.valueOf(port));
            // Only the exact lowercase "true" selects HTTPS.
            String fac = "true".equals(props.getString("ssl")) ? HTTPS_FACTORY : HTTP_FACTORY;
            root.registerListener(getFactory(fac).createListener(props));
        } catch (Exception e) {
            JournalLogger.logWarning(8, 70, ListenerManager.DIAGNOSTIC_LISTENER + "@" + port);
        }
    }

    /** Loads the package's listeners and starts them. */
    public static void processPackage(Package pkg)
    {
        if (pkg != null) {
            processPackage(pkg.getName());
        }
    }

    public static void processPackage(String pkgName)
    {
        if (pkgName == null) {
            return;
        }
        // A package seen for the first time gets its manager made and listeners.cnf loaded here.
        getManager(pkgName).startListeners();
    }

    /** Stops the package's listeners and forgets them. */
    public static void removePackage(Package pkg)
    {
        if (pkg == null) {
            return;
        }
        // The manager is removed before its listeners stop, so lookups stop finding them. Loading
        // the package again reads listeners.cnf anew.
        ListenerManager m = gManagers.remove(pkg.getName());
        if (m != null) {
            m.stopListeners();
        }
    }

    /** Registers a listener with its package's manager (saving it there) and starts it. */
    public static void registerListener(ServerListenerIf l, String pkgName) throws Exception
    {
        ListenerManager m = getManager(pkgName);
        // The listener is registered before it starts, so one that fails to start stays in the
        // manager.
        m.registerListener(l);
        JournalLogger.logDebugPlus(3, 15, 70, l.getKey());
        m.startListener(l);
    }

    public static void unregisterListener(String key, String pkgName) throws Exception
    {
        // With no package name, or a package without a manager, every manager is searched for the
        // key.
        ListenerManager m = pkgName == null ? null : gManagers.get(pkgName);
        if (m == null) {
            m = getManagerByListener(key);
        }
        if (m == null) {
            return;
        }
        ServerListenerIf l = m.getListener(key);
        if (l != null) {
            m.stopListener(l);
        }
        // unregisterListener runs even when no listener has the key.
        m.unregisterListener(key);
        // Clearing the primary listener leaves watt.server.port as it was.
        if (l != null && l == gPrimary) {
            gPrimary = null;
        }
    }

    public static ServerListenerIf getListener(String key)
    {
        ListenerManager m = getManagerByListener(key);
        return m == null ? null : m.getListener(key);
    }

    /** The manager holding the listener of the key, or null. */
    public static ListenerManager getManagerByListener(String key)
    {
        if (key == null) {
            return null;
        }
        // When two packages hold the same key, the first manager the enumeration reaches wins.
        for (Enumeration<ListenerManager> e = gManagers.elements(); e.hasMoreElements();) {
            ListenerManager m = e.nextElement();
            if (m.getListener(key) != null) {
                return m;
            }
        }
        return null;
    }

    /** Every listener of every package; an empty array when there are none. */
    public static ServerListenerIf[] listListeners()
    {
        List<ServerListenerIf> all = new ArrayList<ServerListenerIf>();
        for (Enumeration<ListenerManager> e = gManagers.elements(); e.hasMoreElements();) {
            ServerListenerIf[] ls = e.nextElement().listListeners();
            if (ls != null) {
                for (int i = 0; i < ls.length; i++) {
                    all.add(ls[i]);
                }
            }
        }
        // A new array each time, so callers cannot change the managers' lists through it.
        return all.toArray(new ServerListenerIf[all.size()]);
    }

    public static ServerListenerIf getPrimaryListener()
    {
        return gPrimary;
    }

    /** Makes the listener the primary one, recording its port in watt.server.port. */
    public static void setPrimaryListener(ServerListenerIf l)
    {
        // null clears the primary listener but leaves the property.
        gPrimary = l;
        if (l != null) {
            // Only the port is saved. At the next init, bootstrapPrimary takes the first HTTP or
            // HTTPS listener of WmRoot on that port.
            Config.setProperty(PRIMARY_PORT_PROPERTY, buildListenerPropertyValue(l));
        }
    }

    /** How watt.server.port names a listener: its port. */
    public static String buildListenerPropertyValue(ServerListenerIf l)
    {
        return String.valueOf(l.getPort());
    }

    public static String getPrimaryListenerPropertyValue()
    {
        return Config.getProperty(PRIMARY_PORT_PROPERTY);
    }

    /** Stops every listener. */
    public static synchronized void shutdown()
    {
        // The managers are kept, so processPackage can start their listeners again without
        // reloading the configuration.
        for (Enumeration<ListenerManager> e = gManagers.elements(); e.hasMoreElements();) {
            e.nextElement().stopListeners();
        }
        gReady = false;
    }
}
