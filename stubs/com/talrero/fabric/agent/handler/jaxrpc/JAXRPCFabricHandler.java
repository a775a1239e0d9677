/* Stand-in for the maker's policy enforcement agent (not available): the agent's JAX-RPC handler. The agent's own enforcement engine is not available: the
   handler takes the policy type from its configuration and passes messages on. */
package com.talrero.fabric.agent.handler.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;

public class JAXRPCFabricHandler extends GenericHandler
{
    private HandlerInfo info;

    public void init(HandlerInfo info)
    {
        this.info = info;
    }

    public QName[] getHeaders()
    {
        return info == null || info.getHeaders() == null ? new QName[0] : info.getHeaders();
    }
}
