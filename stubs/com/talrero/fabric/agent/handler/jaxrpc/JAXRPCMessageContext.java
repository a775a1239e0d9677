/* Stand-in for the maker's policy enforcement agent (not available): a JAX-RPC message context as the agent's handler sees it: the message context and the
   handler's configuration, with values set for the agent. */
package com.talrero.fabric.agent.handler.jaxrpc;

import com.talrero.fabric.agent.FabricMessageContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

public class JAXRPCMessageContext implements FabricMessageContext
{
    protected MessageContext _msgCtx;
    protected Map _config;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public JAXRPCMessageContext(MessageContext msgCtx, Map handlerConfig)
    {
        _msgCtx = msgCtx;
        _config = handlerConfig == null ? new HashMap() : handlerConfig;
    }

    /** A value set on this context, else the message context's property of that name, when of the type. */
    public Object get(String key, Class type)
    {
        Object v = values.containsKey(key) ? values.get(key) : (_msgCtx == null ? null : _msgCtx.getProperty(key));
        return v == null || type == null || type.isInstance(v) ? v : null;
    }

    public void set(String key, Object value)
    {
        values.put(key, value);
    }

    public void set(String key, String value)
    {
        values.put(key, value);
    }

    public void set(String key, boolean value)
    {
        values.put(key, Boolean.valueOf(value));
    }
}
