package com.wm.net.socket.pool;

import java.net.Socket;
import java.util.LinkedList;

/**
 * Kept-alive client sockets to one host and port, each with the time it was last put back; a
 * socket idle longer than the keep-alive time-out is closed by the sweep. A Reverse Gateway
 * pool holds the connections internal servers registered on one port.
 */
public class SocketPool {

    private final String protocol;
    private final String hostname;
    private final int port;
    private final boolean rg;
    private final String certKey;
    /**
     * sockets and times are parallel lists: the i-th time is when the i-th socket was put back,
     * and every change keeps them in step.
     */
    private final LinkedList<Socket> sockets = new LinkedList<Socket>();
    private final LinkedList<Long> times = new LinkedList<Long>();

    SocketPool(String protocol, String hostname, int port, boolean rg, String certKey) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.rg = rg;
        this.certKey = certKey;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isRG() {
        return rg;
    }

    public String getCertKey() {
        return certKey;
    }

    /** The most sockets kept: watt.net.maxClientKeepaliveConns. */
    public int getMaxKeepAliveConns() {
        // Read on each call, so a changed setting applies at the next put; 5 when unset.
        return SocketPoolManager.intSetting("watt.net.maxClientKeepaliveConns", 5);
    }

    /** Seconds a socket may wait in the pool: watt.net.clientKeepaliveTimeout. */
    public int getKeepAliveTimeout() {
        return SocketPoolManager.intSetting("watt.net.clientKeepaliveTimeout", 180);
    }

    public synchronized int getSize() {
        return sockets.size();
    }

    /** Takes a pooled socket; with test, one the other end has closed is thrown away. */
    synchronized Socket get(boolean test) {
        // The socket put back longest ago is taken first.
        while (!sockets.isEmpty()) {
            Socket s = sockets.removeFirst();
            times.removeFirst();
            // Without test, a pooled socket is handed out unchecked.
            if (!test || usable(s)) {
                return s;
            }
            SocketPoolManager.closeQuietly(s);
        }
        return null;
    }

    /** Puts a socket back; beyond the keep-alive limit (Reverse Gateway pools have none) it is closed. */
    synchronized void put(Socket s) {
        // A full pool closes the socket rather than keeping it.
        if (!rg && sockets.size() >= getMaxKeepAliveConns()) {
            SocketPoolManager.closeQuietly(s);
            return;
        }
        sockets.addLast(s);
        times.addLast(Long.valueOf(System.currentTimeMillis()));
    }

    synchronized boolean remove(Socket s) {
        int i = sockets.indexOf(s);
        if (i < 0) {
            return false;
        }
        sockets.remove(i);
        times.remove(i);
        return true;
    }

    /** Closes the sockets idle too long (all of them when max is 0). */
    synchronized void sweep(long maxIdleMillis) {
        long now = System.currentTimeMillis();
        // Walks backwards so that removing entry i leaves the unvisited ones in place.
        for (int i = sockets.size() - 1; i >= 0; i--) {
            // An unusable socket is closed whatever its age; e.g. with 180000 ms, one put back 200
            // seconds ago is closed.
            if (maxIdleMillis <= 0 || now - times.get(i).longValue() > maxIdleMillis || !usable(sockets.get(i))) {
                SocketPoolManager.closeQuietly(sockets.remove(i));
                times.remove(i);
            }
        }
    }

    private static boolean usable(Socket s) {
        // Checks only the socket's own state flags; no byte is read or written.
        return !s.isClosed() && s.isConnected() && !s.isInputShutdown() && !s.isOutputShutdown();
    }
}
