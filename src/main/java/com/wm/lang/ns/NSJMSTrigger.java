package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A trigger that consumes messages from JMS destinations.
 */
public abstract class NSJMSTrigger extends NSTrigger
{
    protected NSJMSTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }
}
