/* Stand-in for the maker's web service stack layer (not available): makes adapter contexts. */
package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;

import org.apache.axis2.context.MessageContext;

public class AdapterContextFactory
{
    /** A context over an existing message context. */
    public static AdapterContext newContext(MessageContext messageContext)
    {
        return new AdapterContextImpl(messageContext);
    }

    /** A context over a new message context, for a message a client is about to send. */
    public static AdapterContext newContext()
    {
        return new AdapterContextImpl(new MessageContext());
    }
}
