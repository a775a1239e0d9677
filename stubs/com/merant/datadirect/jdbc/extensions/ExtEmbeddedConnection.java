/*
 * Stand-in for the embedded-connection extension of the proprietary JDBC drivers whose classes
 * live in com.merant (outside code that cannot be had). Such a connection is unlocked with the OEM
 * key of the product that embeds it; other drivers never implement this interface, so callers'
 * instanceof checks just pass over it.
 */
package com.merant.datadirect.jdbc.extensions;

public interface ExtEmbeddedConnection
{
    /**
     * Unlocks the connection for the given OEM key; true when the key is accepted.
     */
    public boolean unlock(String oemKey);
}
