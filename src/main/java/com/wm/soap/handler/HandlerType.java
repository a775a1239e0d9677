package com.wm.soap.handler;

/** The kinds of handler a chain can hold: a service handler (handler services) or a JAX-RPC one. */
public enum HandlerType
{
    /**
     * ordinal() and compareTo follow this declaration order.
     */
    SERVICE_HANDLER,
    JAXRPC_HANDLER
}
