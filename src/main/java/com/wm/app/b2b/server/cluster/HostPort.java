/*
 * Immutable pair of a host name and port, set once in the constructor and printed as host:port.
 */
package com.wm.app.b2b.server.cluster;

/**
 * A cluster member's address: host and port.
 */
public class HostPort
{
    private final String host;
    private final int port;

    public HostPort(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * For example, host "node1" and port 5555 print as "node1:5555".
     */
    public String toString()
    {
        return host + ":" + port;
    }
}
