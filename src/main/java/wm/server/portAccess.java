package wm.server;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;
import com.wm.util.Values;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The services of the folder wm.server.portAccess: which services a port (listener) may be used
 * to reach, kept by the port's listener manager as its access settings (key, default include or
 * exclude, nodes).
 */
public final class portAccess
{
    /** Sets the default access (type include or exclude) of the port named by its listener key. */
    public static final void setType(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        // The port is its listener key; the same key names the access settings.
        String port = IDataUtil.getString(c, "port");
        String type = IDataUtil.getString(c, "type");
        c.destroy();
        ListenerManager m = manager(port);
        Values access = access(m, port);
        access.put("default", type);
        save(m, access);
    }

    /** Adds the services or folders given in services, one a line, to the nodes of the port. */
    public static final void addNodes(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String port = IDataUtil.getString(c, "port");
        String services = IDataUtil.getString(c, "services");
        c.destroy();
        ListenerManager m = manager(port);
        Values access = access(m, port);
        // Settings made new by access() have no nodes yet, so the set is created and attached
        // here.
        StringSet nodes = (StringSet) access.get("nodes");
        if (nodes == null) {
            nodes = new StringSet();
            access.put("nodes", nodes);
        }
        // Splitting on both \r and \n accepts CRLF and LF lines. Blank lines and surrounding
        // spaces are ignored.
        for (StringTokenizer st = new StringTokenizer(services == null ? "" : services, "\r\n"); st.hasMoreTokens();) {
            String node = st.nextToken().trim();
            if (node.length() > 0) {
                nodes.add(node);
            }
        }
        save(m, access);
    }

    private static ListenerManager manager(String port) throws ServiceException
    {
        ListenerManager m = ListenerAdmin.getManagerByListener(port);
        if (m == null) {
            throw new ServiceException("No port " + port);
        }
        return m;
    }

    /** The port's access settings, new ones when it has none. */
    private static Values access(ListenerManager m, String port)
    {
        Values access = m.getPortAccess(port);
        // New settings carry the port key so saveSvcAccess can tell which port they belong to.
        if (access == null) {
            access = new Values();
            access.put("key", port);
        }
        return access;
    }

    /** Saves the access settings and puts them in force. */
    private static void save(ListenerManager m, Values access) throws ServiceException
    {
        try {
            // The access settings are saved first and the manager afterwards. An IOException is
            // rethrown as a ServiceException before the manager is saved.
            m.saveSvcAccess(access);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        m.save();
    }
}
