package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * Makes listeners of one kind from their settings; known by its key (such as "webMethods/HTTP"),
 * which listener settings name as their "factoryKey".
 */
public interface ListenerFactory
{
    /**
     * Factories are registered under this key, and a later one with the same key replaces the
     * earlier.
     */
    String getKey();

    /** The protocol of the listeners it makes, such as "HTTP". */
    String getProtocol();

    /**
     * Throws when the settings cannot make a listener.
     */
    ServerListenerIf createListener(Values props) throws Exception;
}
