/*
 * Rejects inbound provider requests whose SOAP header lacks a header declared for the operation's
 * request. invoke lets every message continue unless the descriptor is inbound and the flow is
 * IN_FLOW. In that case checkForRequiredHeaders resolves each declared header to a QName and looks
 * it up in the envelope header. It then throws a single sender AxisFault that lists all the
 * missing names.
 */
package com.wm.app.b2b.server.wss.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

public class RequiredHeadersChecker extends AbstractHandler {

    @Override
	public InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {

		NSWSDescriptor wsd = (NSWSDescriptor)msgContext.getProperty("$IS.WSD");

		if (wsd == null ) {
			return InvocationResponse.CONTINUE;
		}

		if (wsd.isInbound()){
			// Only the normal inbound flow is checked; IN_FAULT_FLOW and outbound flows pass
			// unchecked.
			switch (msgContext.getFLOW()){
			case MessageContext.IN_FLOW:
				checkForRequiredHeaders(msgContext);
				break;
			}
		}
		return InvocationResponse.CONTINUE;
	}


	private void checkForRequiredHeaders(MessageContext msgContext) throws AxisFault{

		// Relies on the operation property being set whenever the descriptor property is, since
		// its request headers are read without a null check.
		WSOperation wsOperation = (WSOperation)msgContext.getProperty("$IS.OPERATION");
		WSHeader[] requiredHeaders = wsOperation.getWSRequest().getWSHeaders();

		if( requiredHeaders ==null || requiredHeaders.length==0) {
			// no required headers, just return
			return;
		}

		NSWSDescriptor wsd = (NSWSDescriptor)msgContext.getProperty("$IS.WSD");

		String missingHeaders = "";
		boolean requiredHeadersMissing = false;
		SOAPEnvelope envelope = msgContext.getEnvelope();
		javax.xml.namespace.QName requiredHeaderQName;
		SOAPHeader header = envelope.getHeader();
		QName tempQName;

		for( WSHeader requiredHeader: requiredHeaders) {

		    tempQName = HeaderUtil.getHeaderQName(requiredHeader,wsd);

		    requiredHeaderQName = null;

		    // A declared header whose QName cannot be resolved is skipped rather than counted as
		    // missing.
		    if(tempQName!=null){
		        requiredHeaderQName= new javax.xml.namespace.QName(tempQName.getNamespace(),tempQName.getNCName());
		        boolean available = false;
			    // With no SOAP header at all, every resolvable declared header counts as missing.
			    if( header!= null ) {
			        // make sure the header is present
			    	available = header.getChildrenWithName(requiredHeaderQName).hasNext();
			    }
			    // Names are joined as namespaceURI:localPart with "; " between them, e.g. two
			    // missing headers give "urn:a:h1; urn:b:h2".
			    if(!available){
			        if(requiredHeadersMissing){
			            missingHeaders += "; ";
			        }else {
			            requiredHeadersMissing = true;
			        }
			        missingHeaders += requiredHeaderQName.getNamespaceURI() + ":"+ requiredHeaderQName.getLocalPart();
			    }
			}
		}
		if( requiredHeadersMissing) {
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.MISSING_HEADERS, "", missingHeaders);
			// Missing headers are treated as the sender's error, so the fault uses the sender
			// fault code for the envelope's SOAP version.
			throw new AxisFault(envelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
		}
	}
}
