package com.wm.app.b2b.server.jaxrpc;

import java.util.Map;

import javax.xml.namespace.QName;

/** The configuration of a handler: its class, its settings and the headers it processes. */
public class HandlerInfo extends javax.xml.rpc.handler.HandlerInfo
{
    /**
     * Leaves class, config and headers unset until the superclass setters give them.
     */
    public HandlerInfo()
    {
    }

    public HandlerInfo(Class handlerClass, Map config, QName[] headers)
    {
        super(handlerClass, config, headers);
    }
}
