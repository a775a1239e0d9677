/*
 * Keeps a message's named properties in a HashMap, so a later handler in the chain sees what an
 * earlier one set. Setting a name again replaces its value, and getting an unknown or removed name
 * returns null.
 */
package com.wm.app.b2b.server.jaxrpc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The properties a message carries through a handler chain of the server's own SOAP stack. */
public class MessageContext implements javax.xml.rpc.handler.MessageContext
{
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public void removeProperty(String name)
    {
        properties.remove(name);
    }

    public boolean containsProperty(String name)
    {
        return properties.containsKey(name);
    }

    /**
     * The iterator walks the live key set in no fixed order, and changing properties while walking
     * it makes the iterator fail.
     */
    public Iterator getPropertyNames()
    {
        return properties.keySet().iterator();
    }
}
