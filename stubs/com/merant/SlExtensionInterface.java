/*
 * Stand-in for the extension interface of the connections of the proprietary JDBC drivers whose
 * classes live in com.merant (outside code that cannot be had). Such a connection takes the OEM id of
 * the product that uses it; other drivers never implement this interface, so callers'
 * instanceof checks just pass over it.
 */
package com.merant;

public interface SlExtensionInterface
{
    public void setOemId(String oemId);
}
