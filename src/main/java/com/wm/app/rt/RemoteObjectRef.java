package com.wm.app.rt;

import java.io.Serializable;

/**
 * What travels in place of a remote object: its id and the interface it is called through.
 */
public class RemoteObjectRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * May be null. The receiver then needs the class it expects in order to pick a stub. Sending a
     * Class needs that class to be loadable on the other side.
     */
    private Class type;

    public RemoteObjectRef(String id, Class type)
    {
        this.id = id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public Class getType()
    {
        return type;
    }

    public String toString()
    {
        return "RemoteObjectRef(" + (type != null ? type.getName() : null) + ":" + id + ")";
    }
}
