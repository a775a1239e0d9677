package com.wm.app.b2b.server.wss;

import com.wm.lang.ns.NSWSDescriptor;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.dispatchers.AddressingBasedDispatcher;

public class WMAddressingBasedDispatcher extends AddressingBasedDispatcher {
    public WMAddressingBasedDispatcher() {
        super();
    }
    
    /**
     * Finds the AxisOperation for the message. When the message context carries
     * an $IS.WSD descriptor the lookup is delegated to WMDispatcherUtil,
     * otherwise the default axis2 addressing based lookup is used.
     * 
     * @param axisService
     * @param messageContext
     * @return the matching operation
     */
    @Override
    public AxisOperation findOperation(AxisService axisService, MessageContext messageContext) throws AxisFault {
        // The $IS.WSD property marks a message as belonging to an Integration Server web service
        // descriptor; without it the standard addressing lookup is kept.
        NSWSDescriptor svcDescriptor = (NSWSDescriptor)messageContext.getProperty("$IS.WSD");
        if (svcDescriptor == null) {
            // We did not set the $IS.WSD property so just use the normal way 
            return super.findOperation(axisService, messageContext);
        }
        
        // The flags select which lookup WMDispatcherUtil performs; the same call with different
        // flags may serve other dispatchers.
        return WMDispatcherUtil.findOperation(axisService, messageContext, false, true, false);
    }

}
