/*
 * Filters WS-Trust requests before the STS sees them: only a request whose first SOAP body element
 * has an OnBehalfOf child reaches the inherited business logic.
 */
package com.wm.app.b2b.server.auth.saml;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.STSMessageReceiver;

/** 
 * Message receiver for the custom STS. Only requests carrying an
 * OnBehalfOf element are passed on to the STS.
 */
public class ISSTSMessageReceiver extends STSMessageReceiver {
    @Override
    public void invokeBusinessLogic(MessageContext inMessage,
                                    MessageContext outMessage) throws AxisFault {
        OMElement element = inMessage.getEnvelope().getBody().getFirstElement();
        // The lookup uses the body element's own namespace, so an OnBehalfOf in any other
        // namespace is not found and the request is refused.
        OMElement onBehalfElem = element.getFirstChildWithName(new QName(
                element.getNamespace().getNamespaceURI(), "OnBehalfOf"));
        if(onBehalfElem == null) {
            throw new ISTrustException("DefaultSTS does not support this operation");
        }
        super.invokeBusinessLogic(inMessage, outMessage);
    }
   
}
