package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * A server listener: it listens on a port for one protocol and hands each connection it takes to
 * the server. It belongs to a package, is known by its key (such as "HTTPListener@5555"), and
 * keeps its settings as Values, the form in which its ListenerManager saves it.
 */
public interface ServerListenerIf
{
    String getKey();

    /** The name of the package the listener belongs to. */
    String getPackage();

    int getPort();

    /** The protocol name, such as "HTTP" or "HTTPS". */
    String getProtocol();

    /** The listener's settings; a copy the caller may change. */
    Values getProperties();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether the listener is listening now. */
    boolean isListening();

    /** Whether this is the server's primary port. */
    boolean isPrimary();

    /**
     * Throws ServerListenerException when the listener cannot start listening.
     */
    void startListening() throws ServerListenerException;

    /**
     * Throws ServerListenerException when the listener cannot stop listening; enabled and
     * listening are separate states.
     */
    void stopListening() throws ServerListenerException;
}
