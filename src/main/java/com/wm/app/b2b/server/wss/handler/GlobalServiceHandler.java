/*
 * Runs the handler chain configured on a web service descriptor for each Axis2 message flow, on
 * both the provider and the consumer side. invoke skips the message when the module is not engaged
 * or the descriptor, binder or operation property is absent, and otherwise calls initializeContext
 * to copy invocation details into the message context. The chain is built on the leg that carries
 * the request and stored under "$IS.Handler.Chain", so the other leg of the same exchange reuses
 * it for the response or fault. Handler exceptions become SOAP faults in the envelope and are
 * rethrown as AxisFault. After successful inbound handling, markUnderstoodHeadersAsProcessed flags
 * the header blocks that the chain declares.
 */
package com.wm.app.b2b.server.wss.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerChain;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.RolePlayer;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

public class GlobalServiceHandler extends AbstractHandler {

    @Override
    public InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {
		// If dispatcher succeeded then dispatcher would have added this module and other necessary information in msgContext
    	if( ! msgContext.isEngaged(GlobalServiceHandlerModule.moduleName) ){
    		return InvocationResponse.CONTINUE;
    	}

		NSWSDescriptor wsd = (NSWSDescriptor)msgContext.getProperty("$IS.WSD");
		WSBinder binder = (WSBinder)msgContext.getProperty("$IS.BINDER");
		WSOperation operation = (WSOperation)msgContext.getProperty("$IS.OPERATION");

		if (wsd == null || binder == null || operation == null) {
			// No wsd, skip the handler
			return InvocationResponse.CONTINUE;
		}
		int flowType = msgContext.getFLOW();

		// Runs on every leg, before the chain is looked up, so the invocation properties and the
		// service pipeline are present whenever a handler runs.
		initializeContext(msgContext);
		// An inbound descriptor is treated as this server being the provider; otherwise it is a
		// consumer calling out.
		boolean isProvider = wsd.isInbound();

		HandlerChain handlerchain = null;
		handlerchain = (HandlerChain)msgContext.getProperty("$IS.Handler.Chain");
		SOAPEnvelope envelope = msgContext.getEnvelope();

		// A missing chain on the response leg (provider outbound or consumer inbound) means none
		// was built for the request, so the message passes untouched; a new chain is built only on
		// the request leg.
		if( handlerchain == null ){
			if (isProvider && (flowType == MessageContext.OUT_FLOW
					|| flowType == MessageContext.OUT_FAULT_FLOW) ){
				return InvocationResponse.CONTINUE;
			} else if (!isProvider && (flowType == MessageContext.IN_FLOW
					|| flowType == MessageContext.IN_FAULT_FLOW) ){
				return InvocationResponse.CONTINUE;
			}
			handlerchain = new HandlerChain(wsd, isProvider);
			try{
				// Stored through the context service so the response leg of the same exchange
				// finds it; a storage failure becomes a receiver fault on the provider side and a
				// sender fault on the consumer side.
				AbstractContextServices.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT).setProperty(msgContext, "$IS.Handler.Chain", handlerchain);
			}catch(ServiceException se){
				if( wsd.isInbound() ){
					throw new AxisFault(envelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), se);
				}else {
					throw new AxisFault(envelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), se);
				}
			}
		}

		// An empty chain has nothing to run, so the flow continues without header marking or fault
		// checks.
		if( handlerchain.size() == 0){
			return InvocationResponse.CONTINUE;
		}

		boolean success = true;
		boolean isException = false;
		boolean isHandlingRequest = false;
		try{
			// For a provider, inbound is the request and outbound the response; for a consumer it
			// is the reverse. On a response leg a SOAP fault goes to handleFault, a recorded
			// JAX-RPC exception runs no handler and leaves success true, and anything else goes to
			// handleResponse.
			switch(flowType) {
			case MessageContext.IN_FLOW:
			case MessageContext.IN_FAULT_FLOW:
				if( isProvider) {
					isHandlingRequest = true;
					success = handlerchain.handleRequest(msgContext);
				} else {
					if( handlerchain.isSoapFault()) {
						success = handlerchain.handleFault(msgContext);
					} else if( handlerchain.isJAXRPCException()) {
						break;
					} else {
						success = handlerchain.handleResponse(msgContext);
					}
				}
				break;

			case MessageContext.OUT_FLOW:
			case MessageContext.OUT_FAULT_FLOW:
				if( isProvider ) {
					if( handlerchain.isSoapFault()) {
						success = handlerchain.handleFault(msgContext);
					} else if( handlerchain.isJAXRPCException()) {
						break;
					} else {
						success = handlerchain.handleResponse(msgContext);
					}
				} else {
					isHandlingRequest = true;
					success = handlerchain.handleRequest(msgContext);
				}
				break;
			}
		} catch(Exception e ) {
			isException = true;
			success = false;
			String errorCode = null;
			if( isProvider ){
				errorCode = SOAPExceptionBundle.FAULT_STRING_SERVICE_HANDLER_FAILURE;
			} else {
				errorCode = SOAPExceptionBundle.FAULT_STRING_HANDLER_FAILURE;
			}
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, errorCode, "", e, null);
			QName faultCode =null;
			if( isProvider ){
				faultCode = envelope.getVersion().getReceiverFaultCode();
			}else {
				faultCode = envelope.getVersion().getSenderFaultCode();
			}
			AxisFault af = new AxisFault(faultCode, se.getLocalizedMessage(), e);
			msgContext.setEnvelope(WSStackUtils.addFaultToMessage(envelope,af));
		}

		// Headers are marked only after successful inbound processing, whether inbound carried the
		// request or the response.
		if( success && (flowType == MessageContext.IN_FLOW
						|| flowType == MessageContext.IN_FAULT_FLOW) ) {
			markUnderstoodHeadersAsProcessed(msgContext, handlerchain);
		}

		// The right operand reduces to !success && (!isProvider || isHandlingRequest): a false
		// result on the consumer side or on a provider request aborts, while a false result from
		// provider response or fault handling lets the message continue. Example: provider,
		// OUT_FLOW, handleResponse returns false, isHandlingRequest is false, so nothing is
		// thrown.
		if( isException || ( !success && !(isProvider && (!isProvider || !isHandlingRequest)) ) ){
			SOAPFault fault = msgContext.getEnvelope().getBody().getFault();
			AxisFault af = null;
			if( fault!= null ){
				af = new AxisFault(fault);
			} else {
				// The body can hold no fault when a handler returned false without writing one, so
				// an AxisFault with an empty code and message is thrown instead.
				af = new AxisFault(new QName(""), "", null);
			}
			throw af;
		}

		return InvocationResponse.CONTINUE;
	}

	protected NSWSDescriptor getWSD(NSName node) {
		return Namespace.getWebServiceDescriptor(node);
	}

	private void initializeContext(MessageContext msgContext) throws AxisFault {

		NSWSDescriptor wsd = (NSWSDescriptor)msgContext.getProperty("$IS.WSD");
		WSBinder binder = (WSBinder)msgContext.getProperty("$IS.BINDER");
		WSOperation operation = (WSOperation)msgContext.getProperty("$IS.OPERATION");

		boolean inBound = false;

		// Fault flows count with their normal direction; any other flow value leaves inBound
		// false.
		switch(msgContext.getFLOW()){
		case MessageContext.IN_FLOW:
		case MessageContext.IN_FAULT_FLOW:
			inBound = true;
			break;
		case MessageContext.OUT_FLOW:
		case MessageContext.OUT_FAULT_FLOW:
			inBound = false;
			break;
		default:
			break;
		}

		// The SOAP action passed on is the one the binder defines for this operation's name.
		String soapActionFromBinderOperation = binder.findSOAPAction(operation.getOperationName());

		try{
			AbstractContextServices contextService = AbstractContextServices.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT);

			contextService.populateWebServiceInvocationPropertiesInContext(msgContext,
					inBound,
					soapActionFromBinderOperation,
					wsd,
					binder,
					operation,
					(com.wm.util.QName)msgContext.getProperty("$IS.RPC.METHOD.NAME"));
			// create the service pipeline if it is not set yet
			if( contextService.getProperty(msgContext, "servicePipeline") == null){
				// Created only when absent, so a pipeline already set on an earlier leg is kept.
				contextService.setProperty(msgContext, "servicePipeline", IDataFactory.create());
			}

		}catch(ServiceException se){
			if( wsd.isInbound() ){
				throw new AxisFault(msgContext.getEnvelope().getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), se);
			}else {
				throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), se);
			}
		}
	}

	/**
	 * Only header blocks targeted at the configured role player's roles are examined, and only
	 * those whose name matches a header the chain declares are marked; marking them processed
	 * tells Axis2 these headers, including any flagged mustUnderstand, were handled.
	 */
	private void markUnderstoodHeadersAsProcessed(MessageContext msgContext, HandlerChain handlerChain) throws AxisFault{

		SOAPHeader header = msgContext.getEnvelope().getHeader();
		if( header ==null ){
			return;	// no header
		}

		Iterator<?> headerElements = header.getHeadersToProcess( (RolePlayer)(msgContext.getConfigurationContext().getAxisConfiguration().getParameterValue("rolePlayer")) );
		//set understood for the Header blocks which have matching for handler chain
		Set<QName> handledHeaders = handlerChain.getHeaderQNames();
		while(headerElements.hasNext()) {
			SOAPHeaderBlock headerBlock = (SOAPHeaderBlock)headerElements.next();
			// Compared by namespace URI and local name only, so the element prefix does not affect
			// the match.
			QName headerQName = new QName(headerBlock.getNamespace().getNamespaceURI(), headerBlock.getLocalName());
			if( handledHeaders.contains(headerQName)) {
				headerBlock.setProcessed();
			}
		}
	}

	/**
	 * Role player that acts in the single role returned by WSStackUtils.getSOAPRole() and reports
	 * itself as the ultimate destination, so blocks aimed at the ultimate receiver also count as
	 * targeted.
	 */
	public static class ISHandlerRolePlayer implements RolePlayer{

		public List<String> getRoles() {
			return Arrays.asList(new String[] { WSStackUtils.getSOAPRole() });
		}

		public boolean isUltimateDestination() {
			return true;
		}
	}
}
