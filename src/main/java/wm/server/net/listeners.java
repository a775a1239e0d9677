package wm.server.net;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The services of the folder wm.server.net.listeners: the server's ports (listeners), each named
 * by its key (listenerKey) and kept with the listeners of its package (pkg); and the services
 * changeIPAccessType and ipRuleAdd of wm.server.net, which set a port's own host rules.
 */
public final class listeners
{
    /** What the port settings given to addListener and updateListener hold that is no setting. */
    private static final String[] NOT_SETTINGS = {"key", "listenerKey", "oldPkg", "access", "operation"};

    /** The settings of the port listenerKey of the package pkg (factoryKey among them), if there is one. */
    public static final void getListener(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "pkg");
        ServerListenerIf l = ListenerAdmin.getListener(IDataUtil.getString(c, "listenerKey"));
        c.destroy();
        // Without pkg any package matches. When the package differs or no port has the key, the
        // pipeline is left as it was and no error is raised.
        if (l != null && (pkg == null || pkg.equals(l.getPackage()))) {
            IDataUtil.merge(l.getProperties(), pipeline);
        }
    }

    /** Adds a port with the settings given (factoryKey, pkg, port ...) and starts it when enabled: listenerKey. */
    public static final void addListener(IData pipeline) throws ServiceException
    {
        Values props = settings(pipeline, new Values());
        try {
            ServerListenerIf l = factory(props).createListener(props);
            ListenerAdmin.registerListener(l, l.getPackage());
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, "listenerKey", l.getKey());
            c.destroy();
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Replaces the settings of the port listenerKey by those given and starts it again when enabled;
     * its access settings are dropped. newlistenerKey: its key, when the settings changed it.
     */
    public static final void updateListener(IData pipeline) throws ServiceException
    {
        ServerListenerIf old = listener(pipeline);
        // Settings from the pipeline win; unset ones keep the old port's values.
        Values props = settings(pipeline, old.getProperties());
        try {
            // The new listener is built before the old one is unregistered, so a factory failure
            // leaves the old port registered and unchanged.
            ServerListenerIf l = factory(props).createListener(props);
            // Read while the old port is still registered, then handed on to the new one.
            boolean primary = old.isPrimary();
            ListenerAdmin.unregisterListener(old.getKey(), old.getPackage());
            try {
                ListenerAdmin.registerListener(l, l.getPackage());
            } catch (Exception e) {
                // If the new port cannot be registered, the old one is put back and the original
                // error is rethrown.
                ListenerAdmin.registerListener(old, old.getPackage());
                throw e;
            }
            if (primary) {
                ListenerAdmin.setPrimaryListener(l);
            }
            // newlistenerKey is only set when the new settings produced a different key.
            if (!l.getKey().equals(old.getKey())) {
                IDataCursor c = pipeline.getCursor();
                IDataUtil.put(c, "newlistenerKey", l.getKey());
                c.destroy();
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Stops the port listenerKey and keeps it disabled. */
    public static final void disableListener(IData pipeline) throws ServiceException
    {
        ServerListenerIf l = listener(pipeline);
        ListenerManager m = ListenerAdmin.getManagerByListener(l.getKey());
        // Marked disabled before stopping and saving, so the saved settings keep the port
        // disabled.
        l.setEnabled(false);
        m.stopListener(l);
        m.save();
    }

    /**
     * wm.server.net:changeIPAccessType: the hosts the port listenerKey lets in: newtype include
     * (all but its host rules), exclude (only its host rules) or global (the server's rules).
     */
    public static final void changeIPAccessType(IData pipeline) throws ServiceException
    {
        HTTPListener l = httpListener(pipeline);
        IDataCursor c = pipeline.getCursor();
        String type = IDataUtil.getString(c, "newtype");
        c.destroy();
        // A missing newtype is rejected too. The host list is kept; only the mode changes.
        if (!"include".equals(type) && !"exclude".equals(type) && !"global".equals(type)) {
            throw new ServiceException("newtype must be include, exclude or global: " + type);
        }
        l.setHostAccess(type, l.getProperties().getNonEmptyString("hostList"));
        ListenerAdmin.getManagerByListener(l.getKey()).save();
    }

    /**
     * wm.server.net:ipRuleAdd: adds host rules (names or addresses, * matching any text, separated
     * by commas; each once) to the port listenerKey: deny for a port that lets in all other hosts
     * (include), allow for one that lets in only these (exclude).
     */
    public static final void ipRuleAdd(IData pipeline) throws ServiceException
    {
        HTTPListener l = httpListener(pipeline);
        IDataCursor c = pipeline.getCursor();
        // allow wins; deny is read only when allow is missing or empty.
        String hosts = IDataUtil.getNonEmptyString(c, "allow");
        if (hosts == null) {
            hosts = IDataUtil.getNonEmptyString(c, "deny");
        }
        c.destroy();
        Values props = l.getProperties();
        String list = props.getNonEmptyString("hostList");
        List<String> rules = new ArrayList<String>();
        // Existing rules come first, then new ones. Each is trimmed and lower-cased, and blanks
        // and repeats are dropped. Example: "a.com,*.b" plus "A.COM, c" gives "a.com,*.b,c".
        for (StringTokenizer st = new StringTokenizer((list == null ? "" : list) + "," + (hosts == null ? "" : hosts), ","); st.hasMoreTokens();) {
            String rule = st.nextToken().trim().toLowerCase();
            if (rule.length() > 0 && !rules.contains(rule)) {
                rules.add(rule);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rules.size(); i++) {
            sb.append(i > 0 ? "," : "").append(rules.get(i));
        }
        // The port's current mode is kept; only its list grows.
        l.setHostAccess(props.getString("hostAccessMode"), sb.toString());
        ListenerAdmin.getManagerByListener(l.getKey()).save();
    }

    /** The port listenerKey of the pipeline. */
    private static ServerListenerIf listener(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "listenerKey");
        c.destroy();
        ServerListenerIf l = ListenerAdmin.getListener(key);
        if (l == null) {
            throw new ServiceException("No port " + key);
        }
        return l;
    }

    private static HTTPListener httpListener(IData pipeline) throws ServiceException
    {
        ServerListenerIf l = listener(pipeline);
        if (!(l instanceof HTTPListener)) {
            throw new ServiceException("Port " + l.getKey() + " has no host rules of its own");
        }
        return (HTTPListener) l;
    }

    /** The settings of the pipeline over the ones given. */
    private static Values settings(IData pipeline, Values props)
    {
        // Pipeline values overwrite those already in props; props itself is changed and returned.
        props.copyFrom(pipeline);
        for (int i = 0; i < NOT_SETTINGS.length; i++) {
            props.remove(NOT_SETTINGS[i]);
        }
        return props;
    }

    private static ListenerFactory factory(Values props) throws ServiceException
    {
        // A missing factoryKey also ends in the error below.
        ListenerFactory f = ListenerAdmin.getFactory(props.getString("factoryKey"));
        if (f == null) {
            throw new ServiceException("No listener factory " + props.getString("factoryKey"));
        }
        return f;
    }
}
