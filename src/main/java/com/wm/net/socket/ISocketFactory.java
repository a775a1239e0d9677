package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of a listener or a client: plain ones, or secure ones for SSL; its settings
 * (keystore, client authentication and so on) are Values.
 */
public interface ISocketFactory {

    /**
     * Port, backlog and bind address as ServerSocket takes them.
     */
    ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException;

    Socket createSocket(String host, int port) throws IOException;

    /** Copies the factory's settings into the given Values. */
    void getProperties(Values props);

    /**
     * Takes settings in the same Values form that getProperties fills.
     */
    void setProperties(Values props);
}
