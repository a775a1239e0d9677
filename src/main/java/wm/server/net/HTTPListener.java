package wm.server.net;

import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.ThreadManagerImpl;
import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A listener for HTTP (or, with "ssl" true, HTTPS) on one port. Its thread accepts connections
 * and hands each one, unless the host rules refuse the client (its own, "hostAccessMode" and
 * "hostList", or the server's), to an HTTPDispatch run by
 * the server's thread manager; a diagnostic listener, or one with "threadPool" true, has a thread
 * pool of its own ("minThread" to "maxThread" threads), so it answers when the server's pool is
 * exhausted. Its settings: "port", "bindAddress", "pkg", "enabled", "clientAuth" ("none",
 * "request" or "require"), "listenerType" ("Regular", "Diagnostic", or a reverse
 * invoke type, "revinvoke", "revinvokeinternal" or "regularinternal", which ListenerManager leaves
 * disabled without the Reverse Gateway licence), "keepAliveTimeout" (ms a
 * kept-alive connection may stay idle, 20000) and the SSL settings of IaikSecureSocket.
 * <p>
 * Reverse invoke: a "revinvoke" listener hands each client connection to an
 * HTTPRevInvokeDispatch, which relays the request over a connection registered on the port its
 * "internalPort" names; a "revinvokeinternal" listener is that registration port, and puts each
 * connection it accepts into the server's socket pool under its port. A "regularinternal"
 * listener opens no port: it connects out to "proxyHost" on "port" with "maxConnections"
 * connections (1) and serves the requests that come in on them as on any HTTP connection; when
 * one closes, it connects again while it is listening.
 */
public class HTTPListener implements ServerListenerIf, HTTPServerListenerIf, Runnable
{
    /**
     * The settings passed in, changed in place by the constructor and setters; getProperties hands
     * out copies.
     */
    private final Values props;
    private final ISocketFactory socketFactory;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private ThreadManagerImpl ownPool;
    /**
     * volatile because the accept loop and the reconnect loop read it without holding the lock.
     */
    private volatile boolean listening;
    /**
     * A regular internal listener's outbound connections; locked on this list itself, not on the
     * listener.
     */
    private final List<Socket> outbound = new ArrayList<Socket>();

    /** Ms between two tries to connect out again to the gateway. */
    private static final long RECONNECT_WAIT = 5000L;

    public HTTPListener(Values settings)
    {
        props = settings;
        if (props.get("port") instanceof String) {
            // getPort casts to Integer, so a port given as text is converted here: " 5555 "
            // becomes 5555. Text that is not a number makes the constructor throw
            // NumberFormatException.
            props.put("port", Integer.valueOf(props.getString("port").trim()));
        }
        if (props.getString("clientAuth") == null) {
            // A listener with no clientAuth gets AUTH_BASIC.
            props.put("clientAuth", AUTH_BASIC);
        }
        if (props.getString("listenerType") == null) {
            props.put("listenerType", "Regular");
        }
        if (props.getString("enabled") == null) {
            props.put("enabled", "true");
        }
        // Computed once, from type, port and bind address, e.g. HTTPListener@5555 or
        // HTTPListener@5555:localhost. Later changes to these settings leave the key as it was.
        props.put("key", buildKey());
        // Plain HTTP has no factory; startListening and connect then use plain sockets.
        socketFactory = isSSL() ? new IaikSecureSocket(props) : null;
    }

    private String buildKey()
    {
        // Calls getPort, so the port must already be an Integer when this runs.
        String type = isDiagnostic() ? ListenerManager.DIAGNOSTIC_LISTENER : getProtocol();
        String key = type + "Listener@" + getPort();
        String bind = props.getNonEmptyString("bindAddress");
        return bind == null ? key : key + ":" + bind;
    }

    private boolean isDiagnostic()
    {
        return ListenerManager.DIAGNOSTIC_LISTENER.equals(props.getString(ListenerManager.LISTENER_TYPE_KEY));
    }

    // ------------------------------------------------------------------ ServerListenerIf

    public String getKey()
    {
        return props.getString("key");
    }

    public String getPackage()
    {
        return props.getString("pkg");
    }

    public int getPort()
    {
        return ((Integer) props.get("port")).intValue();
    }

    public String getProtocol()
    {
        return isSSL() ? "HTTPS" : "HTTP";
    }

    public Values getProperties()
    {
        Values v = new Values();
        v.copyFrom(props);
        return v;
    }

    public boolean isEnabled()
    {
        // Any value other than exactly false counts as enabled.
        return !"false".equals(props.getString("enabled"));
    }

    public void setEnabled(boolean enabled)
    {
        props.put("enabled", String.valueOf(enabled));
    }

    public boolean isListening()
    {
        return listening;
    }

    public boolean isPrimary()
    {
        return this == com.wm.app.b2b.server.ListenerAdmin.getPrimaryListener();
    }

    public synchronized void startListening() throws ServerListenerException
    {
        // A second call while listening does nothing.
        if (listening) {
            return;
        }
        JournalLogger.logDebugPlus(3, 23, 70, getKey());
        // a regular internal listener opens no port: it connects out
        if (!isRegularInternalListener()) {
            try {
                // The backlog is 65534 unless watt.server.portQueue sets another value.
                int backlog = Config.getIntProperty(65534, "watt.server.portQueue");
                String bind = props.getNonEmptyString("bindAddress");
                // An unresolvable bind address throws UnknownHostException, an IOException, so the
                // start fails.
                InetAddress addr = bind == null ? null : InetAddress.getByName(bind);
                if (socketFactory != null) {
                    serverSocket = socketFactory.createServerSocket(getPort(), backlog, addr);
                } else if (addr != null) {
                    serverSocket = new ServerSocket(getPort(), backlog, addr);
                } else {
                    // With neither SSL nor a bind address, the server supplies the socket for the
                    // port.
                    serverSocket = Server.getServerSocket(getPort(), backlog);
                }
            } catch (IOException e) {
                throw new ServerListenerException(ServerListenerExceptionBundle.class,
                    ServerListenerExceptionBundle.LISTENER_NOT_STARTED, new Object[] {getKey(), e.getMessage()});
            }
        }
        // The own pool has minThread to maxThread threads, 1 and 5 by default; a missing or
        // non-numeric setting falls back to the default.
        if (isDiagnostic() || "true".equals(props.getString("threadPool"))) {
            ownPool = new ThreadManagerImpl();
            ownPool.setId(getKey());
            ownPool.init(intSetting("minThread", 1), intSetting("maxThread", 5));
            ownPool.setPriority(intSetting("threadPriority", Thread.NORM_PRIORITY));
        }
        // Set before connecting out, because connect closes and drops any connection made while
        // not listening.
        listening = true;
        if (isRegularInternalListener()) {
            try {
                // maxConnections is read again on each pass; a value of 0 or less opens no
                // connection.
                for (int i = 0; i < intSetting("maxConnections", 1); i++) {
                    connect();
                }
            } catch (IOException e) {
                // A failed connection undoes the start: the connections already open and the own
                // pool are released too.
                stopListening();
                throw new ServerListenerException(ServerListenerExceptionBundle.class,
                    ServerListenerExceptionBundle.LISTENER_NOT_STARTED, new Object[] {getKey(), e.getMessage()});
            }
        } else {
            acceptor = new Thread(this, getKey());
            // A daemon thread, so it never keeps the JVM up.
            acceptor.setDaemon(true);
            acceptor.start();
        }
        JournalLogger.logInfo(17, 70, getKey());
    }

    public synchronized void stopListening() throws ServerListenerException
    {
        if (!listening) {
            return;
        }
        JournalLogger.logDebugPlus(3, 24, 70, getKey());
        // Cleared first, so both loops end at their next check and connect drops a connection it
        // has just opened.
        listening = false;
        if (serverSocket != null) {
            try {
                // Closing the socket makes the blocked accept throw a SocketException, which ends
                // run.
                serverSocket.close();
            } catch (IOException e) {
            }
            serverSocket = null;
        }
        synchronized (outbound) {
            for (int i = 0; i < outbound.size(); i++) {
                close(outbound.get(i));
            }
            outbound.clear();
        }
        // Not joined when called from the acceptor itself, which would wait on its own thread.
        // Otherwise the wait is at most 5 seconds.
        if (acceptor != null && acceptor != Thread.currentThread()) {
            try {
                acceptor.join(5000L);
            } catch (InterruptedException e) {
            }
        }
        acceptor = null;
        if (ownPool != null) {
            ownPool.getThreadPool().releaseAll();
            ownPool = null;
        }
        JournalLogger.logInfo(18, 70, getKey());
    }

    private int intSetting(String key, int dflt)
    {
        // A missing or non-numeric value gives dflt: " 8 " gives 8, while "eight" gives dflt.
        String s = props.getString(key);
        if (s == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ------------------------------------------------------------------ accepting

    public void run()
    {
        while (listening) {
            Socket conn;
            try {
                conn = serverSocket.accept();
            } catch (SocketException e) {
                // closed by stopListening
                break;
            } catch (IOException e) {
                // Other accept failures are logged, and the loop goes on.
                JournalLogger.logError(27, 70, getKey());
                continue;
            }
            // A refused client is closed without any answer.
            if (!connectAllowed(conn)) {
                JournalLogger.logWarning(25, 70, getKey(), conn.getInetAddress().getHostAddress());
                close(conn);
                continue;
            }
            if (isReverseInvokeInternalListener()) {
                // a registered connection of an internal server, for the relayed requests
                SocketPoolManager.getCurrent().put(conn.getInetAddress().getHostAddress(), getPort(), conn);
                continue;
            }
            try {
                // an idle kept-alive connection is closed after keepAliveTimeout ms
                serve(conn, intSetting("keepAliveTimeout", 20000));
            } catch (ISRuntimeException e) {
                // Answered with a 503 that carries the exception's message.
                refuse(conn, e.getMessage());
            } catch (IOException e) {
                // Socket errors such as those from setSoTimeout close the connection without an
                // answer.
                close(conn);
            }
        }
        // stopped by stopListening, which waits for this thread: take no lock then
        if (listening) {
            // Only the thread still registered as acceptor stops the listener, so an old thread
            // cannot stop a restarted one.
            synchronized (this) {
                if (listening && acceptor == Thread.currentThread()) {
                    try {
                        stopListening();
                    } catch (ServerListenerException e) {
                    }
                }
            }
        }
    }

    /**
     * Whether the client may connect: by the port's own host rules when its "hostAccessMode" is
     * include (all but the hosts of "hostList") or exclude (only those), else by the server's.
     */
    private boolean connectAllowed(Socket conn)
    {
        String mode = props.getString("hostAccessMode");
        // Any mode other than include or exclude, none included, leaves the decision to the
        // server's rules.
        if (!"include".equals(mode) && !"exclude".equals(mode)) {
            return Server.connectAllowed(conn);
        }
        boolean listed = false;
        String hosts = props.getNonEmptyString("hostList");
        if (hosts != null) {
            InetAddress client = conn.getInetAddress();
            // getHostName may do a reverse lookup on each connection; the patterns match the
            // lower-cased name or the address.
            String host = client.getHostName().toLowerCase();
            // Comma-separated patterns, checked until the first one matches.
            for (StringTokenizer st = new StringTokenizer(hosts, ","); st.hasMoreTokens() && !listed;) {
                StringMatcher sm = new StringMatcher(st.nextToken().trim().toLowerCase());
                listed = sm.match(host) || sm.match(client.getHostAddress());
            }
        }
        // include admits every unlisted host and exclude only listed ones: with hostList
        // "*.local", exclude admits only hosts under .local.
        return "include".equals(mode) ? !listed : listed;
    }

    /** Sets the port's own host rules (see connectAllowed); the listener's manager saves them. */
    public void setHostAccess(String mode, String hosts)
    {
        props.put("hostAccessMode", mode);
        // Null hosts are stored as an empty string, which getNonEmptyString treats as no list.
        props.put("hostList", hosts == null ? "" : hosts);
    }

    /** Runs the dispatch of the connection: a relay for a reverse invoke listener. */
    private void serve(Socket conn, int timeout) throws IOException
    {
        // A timeout of 0 means none; connect uses this for its outbound connections.
        conn.setSoTimeout(timeout);
        // Each dispatch gets its own copy of the settings.
        HTTPDispatch dispatch = isReverseInvokeListener()
            ? new HTTPRevInvokeDispatch(conn, getKey(), getProperties(), SocketPoolManager.getCurrent())
            : new HTTPDispatch(conn, getKey(), getProperties());
        if (ownPool != null) {
            // The own pool of a diagnostic or threadPool listener; any other listener uses the
            // server's thread manager.
            ownPool.runTarget(dispatch);
        } else {
            ThreadManager.runTarget(dispatch);
        }
    }

    /**
     * Opens one connection of a regular internal listener to the gateway and serves it; it waits
     * for the gateway's requests without a time-out.
     */
    private void connect() throws IOException
    {
        String host = props.getNonEmptyString("proxyHost");
        // The listener's own port is the port on proxyHost that it connects to.
        Socket conn = socketFactory != null ? socketFactory.createSocket(host, getPort()) : new Socket(host, getPort());
        synchronized (outbound) {
            // Checked under the same lock stopListening takes to clear the list, so a stop cannot
            // miss this connection.
            if (!listening) {
                // stopped meanwhile
                close(conn);
                // Returns normally, so the callers' loops go on.
                return;
            }
            outbound.add(conn);
        }
        try {
            // The connection stays in outbound until handleConnectionClose finds it closed.
            serve(conn, 0);
        } catch (ISRuntimeException e) {
            // Closed and reported as an IOException; it stays in outbound until
            // handleConnectionClose drops closed entries.
            close(conn);
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            close(conn);
            throw e;
        }
    }

    /** Answers 503 when no thread is free to serve the connection. */
    private void refuse(Socket conn, String msg)
    {
        try {
            HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
            // Connection: close and a zero Content-Length tell the client there is no body and no
            // reuse.
            h.setResponse(503, msg);
            h.setField("Connection", "close");
            h.setField("Content-Length", "0");
            HttpOutputStream out = new HttpOutputStream(conn.getOutputStream(), h);
            // A failed write is ignored, and the socket is closed either way.
            out.writeHeader(true);
        } catch (IOException e) {
        }
        close(conn);
    }

    private static void close(Socket s)
    {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------ HTTPServerListenerIf

    public boolean isSSL()
    {
        // Only exactly true turns SSL on.
        return "true".equals(props.getString("ssl"));
    }

    public ISocketFactory getSocketFactory()
    {
        return socketFactory;
    }

    public boolean isReverseInvokeListener()
    {
        return "revinvoke".equals(props.getString(ListenerManager.LISTENER_TYPE_KEY));
    }

    public boolean isRegularInternalListener()
    {
        return "regularinternal".equals(props.getString(ListenerManager.LISTENER_TYPE_KEY));
    }

    public boolean isReverseInvokeInternalListener()
    {
        return "revinvokeinternal".equals(props.getString(ListenerManager.LISTENER_TYPE_KEY));
    }

    /**
     * A connection of a regular internal listener has closed: while the listener is listening it
     * connects out again until it has maxConnections.
     */
    public void handleConnectionClose()
    {
        while (listening) {
            synchronized (outbound) {
                // Walks backwards so that removals do not shift entries still to be checked.
                for (int i = outbound.size() - 1; i >= 0; i--) {
                    if (outbound.get(i).isClosed()) {
                        outbound.remove(i);
                    }
                }
                // Returns once enough are open, so a close that still leaves maxConnections open
                // does nothing.
                if (outbound.size() >= intSetting("maxConnections", 1)) {
                    return;
                }
            }
            try {
                // Adds one connection per call, even when more are missing.
                connect();
                return;
            } catch (IOException e) {
                JournalLogger.logError(27, 70, getKey());
            }
            try {
                // Waits 5 s between failed tries, without holding the lock.
                Thread.sleep(RECONNECT_WAIT);
            } catch (InterruptedException e) {
                // An interrupt ends the retries while the listener stays listening.
                return;
            }
        }
    }

    public String getClientAuth()
    {
        return props.getString("clientAuth");
    }

    public String toString()
    {
        return getKey();
    }
}
