/*
 * Plugs the shared WMDispatcherUtil lookups into the Axis2 dispatcher chain. Service lookup is
 * delegated unchanged. Operation lookup is delegated with phase flags taken from the phase this
 * handler is deployed in, so the same class returns null on failure in Transport and throws faults
 * in Dispatch.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;

/**
 * WMUriBasedDispatcher is used in conjunction with WM WebServices.
 */
public class WMUriBasedDispatcher extends AbstractDispatcher {
    /* (non-Javadoc)
     * @see org.apache.axis2.engine.AbstractDispatcher#findOperation(org.apache.axis2.description.AxisService, org.apache.axis2.context.MessageContext)
     */
    public AxisOperation findOperation(AxisService axisService, MessageContext messageContext)
        throws AxisFault {
        boolean isTransportPhase;
        // Transport phase
        isTransportPhase = "Transport".equals(getHandlerDesc().getRules().getPhaseName());

        boolean isAddressingPhase;
        // This dispatcher never reports the addressing phase, so the addressing branch of the
        // dispatch rules never applies through it.
        isAddressingPhase = false;

        boolean isDispatchPhase;
        isDispatchPhase = "Dispatch".equals(getHandlerDesc().getRules().getPhaseName());
        return WMDispatcherUtil.findOperation(axisService, messageContext,
                                               isTransportPhase, isAddressingPhase, isDispatchPhase);
    }


    /* (non-Javadoc)
     * @see org.apache.axis2.engine.AbstractDispatcher#findService(org.apache.axis2.context.MessageContext)
     */
    public AxisService findService(MessageContext messageContext) throws AxisFault {
        return WMDispatcherUtil.findService(messageContext);
    }


    /* (non-Javadoc)
     * @see org.apache.axis2.engine.AbstractDispatcher#initDispatcher()
     */
    public void initDispatcher() {
        // Registers the handler description that findOperation later queries for its phase name.
        init(new HandlerDescription("WmRequestURIBasedDispatcher"));
    }

}
