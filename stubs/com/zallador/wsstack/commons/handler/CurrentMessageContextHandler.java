/* Stand-in for the maker's web service stack layer (not available): the stack makes the message
   context a flow works on the thread's current one, which the security callbacks and crypto
   classes read (MessageContext.getCurrentMessageContext); the repositories' axis2.xml put this
   handler in each flow before its security handlers. */
package com.zallador.wsstack.commons.handler;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

public class CurrentMessageContextHandler extends AbstractHandler
{
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        MessageContext.setCurrentMessageContext(msgContext);
        return InvocationResponse.CONTINUE;
    }
}
