package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * What a service can learn of the protocol its request came in by: the protocol's properties
 * (headers, addresses, transport details) by name.
 */
public interface ProtocolInfoIf
{
    /** A protocol property, or null. */
    Object getProtocolProperty(String property);

    /** Sets a property; false when the protocol's properties cannot be changed. */
    boolean setProtocolProperty(String property, String value);

    /** The names of the properties. */
    String[] getProtocolPropertyList();

    /** The properties of the response, where the protocol has any. */
    IData getResponseProtocolProperties();
}
