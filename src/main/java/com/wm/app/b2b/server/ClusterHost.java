package com.wm.app.b2b.server;

import java.net.InetAddress;

/**
  * Record the usage of seats on a specific node in the configuration.
  * Keep IP address as well as port number.
  */
public class ClusterHost {

    private InetAddress host;
    private int port;
    private int usedSeats;
    private long lastTouch;   // when was last registered, in millis

    public ClusterHost(InetAddress host, int port, int used) {
        this.host = host;
        this.port = port;
        this.usedSeats = used;
        // Touching in the constructor makes age() start at 0 for a new host.
        this.touch();
    }

    public String getHostName() {
        // "???" is shown when no address is known.
        return host != null? host.getHostName() : "???";
    }

    public InetAddress getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getUsedSeats() {
        return usedSeats;
    }

    public void setUsedSeats(int val) {
        usedSeats = val;
    }

    public void touch() {
        // remember time when this server pinged the cluster
        lastTouch = System.currentTimeMillis();
    }

    public long age() {
        // Milliseconds since the last touch(). A host touched 5000 ms ago reports 5000.
        return System.currentTimeMillis() - lastTouch;
    }

    public String getKey() {
            // This always returns null.
            return null;
    }

    public String toString() {
         return "%" + host + ":" + port + ":" + usedSeats + "%";
    }
}
