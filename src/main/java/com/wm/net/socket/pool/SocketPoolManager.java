package com.wm.net.socket.pool;

import com.wm.util.Config;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's pools of kept-alive client sockets, one per host and port (per port for the
 * Reverse Gateway's registered connections). A sweeper thread closes the sockets idle longer
 * than their pool's keep-alive time-out every watt.net.socketpool.sweeperInterval seconds.
 */
public class SocketPoolManager {

    /**
     * One manager per JVM, made on the first getCurrent.
     */
    private static SocketPoolManager gCurrent;

    private final Map<String, SocketPool> pools = new HashMap<String, SocketPool>();
    private Thread sweeper;
    private volatile boolean running = true;

    public static synchronized SocketPoolManager getCurrent() {
        if (gCurrent == null) {
            gCurrent = new SocketPoolManager();
        }
        return gCurrent;
    }

    /** Seconds between two sweeps. */
    public static int getSweeperInterval() {
        return intSetting("watt.net.socketpool.sweeperInterval", 60);
    }

    /**
     * Whether the exception tells that the socket itself failed (reset, closed, refused), so the
     * request may be tried again on another one; a time-out is one only when asked to count it.
     */
    public static boolean isSocketFailure(IOException e, boolean timeoutIsFailure) {
        // A SocketTimeoutException is no SocketException, so only timeoutIsFailure decides it.
        if (e instanceof SocketTimeoutException) {
            return timeoutIsFailure;
        }
        return e instanceof SocketException || e instanceof ConnectException
            || e instanceof NoRouteToHostException || e instanceof java.io.EOFException;
    }

    public synchronized Collection<SocketPool> getPools() {
        // A copy, so callers can go through it without the manager's lock while pools are added.
        return new ArrayList<SocketPool>(pools.values());
    }

    /** A pooled socket on the port (any host), or null when there is none. */
    public Socket get(int port, boolean test) {
        SocketPool p;
        synchronized (this) {
            // The pool is looked up under the manager's lock and used outside it.
            p = pools.get(key(null, port));
        }
        return p == null ? null : p.get(test);
    }

    /** Puts the socket back in the pool of its port (host null: a Reverse Gateway pool). */
    public void put(String host, int port, Socket socket) {
        if (socket == null) {
            return;
        }
        // After shutdown, sockets are closed rather than pooled.
        if (!running) {
            closeQuietly(socket);
            return;
        }
        SocketPool p;
        synchronized (this) {
            // The key is ":" and the port, e.g. ":8080", the same one get uses; the host is only
            // recorded on a new pool.
            String k = key(null, port);
            p = pools.get(k);
            if (p == null) {
                p = new SocketPool("http", host, port, true, null);
                pools.put(k, p);
                // The sweeper starts with the first pool.
                startSweeper();
            }
        }
        p.put(socket);
    }

    /** Closes the socket and takes it out of any pool. */
    public void close(Socket socket) {
        if (socket == null) {
            return;
        }
        synchronized (this) {
            // A socket sits in at most one pool, so the search stops at the first hit.
            for (SocketPool p : pools.values()) {
                if (p.remove(socket)) {
                    break;
                }
            }
        }
        closeQuietly(socket);
    }

    /** Closes every pooled socket and stops the sweeper. */
    public void shutdown() {
        // Cleared first, so a put after this point closes its socket.
        running = false;
        Collection<SocketPool> all = getPools();
        for (SocketPool p : all) {
            // 0 closes every socket of the pool.
            p.sweep(0);
        }
        synchronized (this) {
            if (sweeper != null) {
                // The interrupt ends the sweeper's sleep and the thread returns.
                sweeper.interrupt();
                sweeper = null;
            }
        }
    }

    /**
     * Called with the manager's lock held, so only one sweeper runs.
     */
    private void startSweeper() {
        if (sweeper != null) {
            return;
        }
        sweeper = new Thread("Socket Pool Sweeper") {
            public void run() {
                while (running) {
                    try {
                        // The interval is read every round, so a changed setting applies to the
                        // next sleep.
                        Thread.sleep(getSweeperInterval() * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (SocketPool p : getPools()) {
                        // Reverse Gateway pools get Long.MAX_VALUE, so only unusable sockets are
                        // closed there; others by keep-alive seconds, e.g. 180 gives 180000 ms.
                        p.sweep(p.isRG() ? Long.MAX_VALUE : p.getKeepAliveTimeout() * 1000L);
                    }
                }
            }
        };
        // A daemon, so the sweeper does not keep the JVM alive.
        sweeper.setDaemon(true);
        sweeper.start();
    }

    private static String key(String host, int port) {
        // The host is lowercased so names that differ only in case share a key.
        return (host == null ? "" : host.toLowerCase()) + ":" + port;
    }

    static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    static int intSetting(String key, int dflt) {
        String s = Config.getProperty(key);
        if (s == null || s.trim().length() == 0) {
            return dflt;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
