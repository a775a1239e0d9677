package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A trigger that subscribes to documents on the message broker or locally.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger
{
    protected NSBrokerLocalTrigger(Namespace ns, IData node)
    {
        super(ns, node);
    }
}
