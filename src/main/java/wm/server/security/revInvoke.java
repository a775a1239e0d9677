package wm.server.security;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.app.b2b.server.comm.util.ConnectionManagerFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The services of the folder wm.server.security.revInvoke: the server's part in reverse invoke.
 */
public final class revInvoke
{
    /** serverType: proxy when a listener of the server is a reverse invoke proxy listener, else internal. */
    public static final void getServerType(IData pipeline) throws ServiceException
    {
        // Stays internal when there are no listeners, or when listListeners returns null or none
        // of them is a proxy.
        String type = "internal";
        ServerListenerIf[] sli = ListenerAdmin.listListeners();
        for (int i = 0; sli != null && i < sli.length; i++) {
            Values props = sli[i].getProperties();
            // Case is ignored, and a listener without properties counts as not a proxy. The first
            // proxy found decides the answer.
            if (props != null && "proxy".equalsIgnoreCase(props.getString("listenerType"))) {
                type = "proxy";
                break;
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "serverType", type);
        c.destroy();
    }

    /** The end points of the internal servers registered with this proxy, under connections. */
    public static final void listRegisteredConnections(IData pipeline) throws ServiceException
    {
        List<String> endPoints = new ArrayList<String>();
        // Without a REMOTE connection manager, connections is an empty array rather than absent or
        // null.
        ConnectionManager cm = ConnectionManagerFactory.getConnectionManager("REMOTE");
        if (cm != null) {
            for (Enumeration en = cm.getConnectionList(); en.hasMoreElements();) {
                SocketConnection sc = (SocketConnection) en.nextElement();
                endPoints.add(sc.getConnectionParms().getEndPoint());
            }
        }
        IDataCursor c = pipeline.getCursor();
        // The result is always a String array, in the order the manager lists its connections.
        IDataUtil.put(c, "connections", endPoints.toArray(new String[endPoints.size()]));
        c.destroy();
    }
}
