/*
 * Converts SOAP messages, envelopes and XML elements between the server's own SAAJ and XML types
 * and Axiom's object model by serializing one side to bytes and reparsing them on the other, and
 * builds SOAP fault envelopes from AxisFault objects. The protocol version is passed as the string
 * "SOAP 1.2 Protocol" or "SOAP 1.1 Protocol", or as a boolean, and is read back from an envelope's
 * namespace URI. Fault building takes a default envelope from the matching factory, clears its
 * body, adds an empty fault, then fills code, subcodes, reason, node, role and detail; it prefers
 * ready-made Axiom elements carried by the fault and otherwise uses server defaults. A failing
 * step is logged and the next one still runs. The remaining helpers map fault codes to HTTP
 * status, resolve the SOAP actor, read the exchange pattern from an Axis2 context and check a
 * consumer descriptor's policy IDs against the policy repository.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.resources.NSWebsvcExceptionBundle;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultNode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultRole;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class WSStackUtils {
	
	/**
	 * Returns null for null input. The cast accepts only the server's own SAAJ message class; any
	 * other implementation fails there, and that failure, like every parse error, is rethrown
	 * wrapped in AxiomCoderException.
	 */
	public static SOAPEnvelope createAxisSoapEnvelope(SOAPMessage wmSoapMessage) throws AxiomCoderException{
		
		if(wmSoapMessage == null) return null;
		try {
			String encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage) wmSoapMessage).getContentEncoding();
			String outXML = wmSoapMessage.toString();
			
			// The message text is encoded with the message's content encoding, and the reader is
			// given the same name, so the bytes match what the parser expects; a null encoding
			// makes getBytes throw, which also ends up wrapped.
			ByteArrayInputStream is = new ByteArrayInputStream(outXML.getBytes(encoding));
			XMLStreamReader xmlreader = StAXUtils.createXMLStreamReader (is, encoding);		    
			StAXBuilder builder = new StAXSOAPModelBuilder(xmlreader);			    

			// StAXSOAPModelBuilder yields a SOAPEnvelope as its document element, which is why the
			// cast holds; the rest of the tree is built from the in-memory stream as it is
			// accessed.
			SOAPEnvelope envelope = (SOAPEnvelope) builder.getDocumentElement();
			return envelope;
		} catch (Exception e) {
			throw new AxiomCoderException(e);
		}
	}
	
	public static SOAPEnvelope createEmptySOAPEnvelope(String protocolVersion) {
		return getAxiomSOAPFactory(protocolVersion).getDefaultEnvelope();
	}
	
	/**
	 * Only the exact string "SOAP 1.2 Protocol" selects SOAP 1.2; null, a different case or any
	 * other text gives the SOAP 1.1 factory.
	 */
	public static SOAPFactory getAxiomSOAPFactory(String protocolVersion) {
		boolean isSOAPVersion_1_2 = false;
		
		if("SOAP 1.2 Protocol".equals(protocolVersion)) {
			isSOAPVersion_1_2 = true;
		}
		
		return getAxiomSOAPFactory(isSOAPVersion_1_2);
	}
	
	public static SOAPFactory getAxiomSOAPFactory(boolean isSOAPVersion_1_2) {
		SOAPFactory soapFactory = null;
		if(isSOAPVersion_1_2) {
			soapFactory = OMAbstractFactory.getSOAP12Factory();
		} else {
			soapFactory = OMAbstractFactory.getSOAP11Factory();
		}
		
		return soapFactory;
	}
	
	/**
	 * Returns null for a null envelope. The envelope is written to bytes and reparsed by the
	 * server's MessageFactory with no MIME headers, and the result is cast to the server's SAAJ
	 * class.
	 */
	public static com.wm.app.b2b.server.saaj.SOAPMessage createISSoapMessage(SOAPEnvelope envelope) throws AxiomCoderException{
		if (envelope == null) return null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			envelope.serialize(os);
		} catch (XMLStreamException e) {
			throw new AxiomCoderException(e);  
		}
		
		byte[] inPayload = os.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(inPayload);
		com.wm.app.b2b.server.saaj.SOAPMessage  wmSoapMessage = null;
		try {
			wmSoapMessage = (com.wm.app.b2b.server.saaj.SOAPMessage) MessageFactory.newInstance().createMessage(null,is);
			// Only an envelope that was parsed from input has a builder and thus a known encoding;
			// for one built in memory the message's character set property is left untouched.
			String encoding = getEncoding(envelope);
			if(encoding != null) {
				wmSoapMessage.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, encoding);
			}
			return wmSoapMessage;
		} catch (Exception e) {
			throw new AxiomCoderException(e);
		}
	}
	
	/**
	 * When the envelope has no builder encoding, the bytes are decoded with the platform default
	 * charset; a null envelope fails on serialize and is wrapped like any other error.
	 */
	public static String serializeSOAPEnvelope(SOAPEnvelope envelope) throws AxiomCoderException{
		try {
			java.io.ByteArrayOutputStream bao = new java.io.ByteArrayOutputStream();
			envelope.serialize(bao);
			String encoding = getEncoding(envelope);
			if(encoding != null) {
				return new String(bao.toByteArray(), encoding);
			}
			return new String(bao.toByteArray());
		}
		catch (Exception e) {
			throw new AxiomCoderException(e);
		}
	}
	
	/**
	 * Only the SOAP 1.1 envelope namespace counts as 1.1; every other URI is reported as 1.2,
	 * matching isSOAPVersion_1_2 below.
	 */
	public static String getSOAPProtocol(SOAPEnvelope envelope) {
		return (envelope.getVersion().getEnvelopeURI().equals(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI) ) ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol";
	}
	
	public static boolean isSOAPVersion_1_2(SOAPEnvelope envelope) {
		return !envelope.getVersion().getEnvelopeURI().equals(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
	}
	
	public static OMElement createOMElement(ElementNode node) throws AxiomCoderException{
		try {
			if (node == null) return null;
			StringBuffer sb = new StringBuffer();
			node.appendGeneratedMarkup(sb);
			// The markup is encoded as UTF-8 and parsed as UTF-8, so non-ASCII text survives
			// the round trip.
			ByteArrayInputStream is = new ByteArrayInputStream (sb.toString().getBytes("UTF-8"));
			XMLStreamReader xmlreader = StAXUtils.createXMLStreamReader(is, "UTF-8");
			
			StAXBuilder builder = new StAXOMBuilder(xmlreader);
			return builder.getDocumentElement();
		} catch (Exception e) {
			throw new AxiomCoderException(e);
		}
	}
	
	/**
	 * The element is serialized and reparsed into a server Document; the given Java encoding name,
	 * or the server file encoding when null, is converted to its IANA name for the parser.
	 */
	public static ElementNode createISElementNode(OMElement element, String encoding) throws AxiomCoderException {
		try {
			java.io.ByteArrayOutputStream bao = new java.io.ByteArrayOutputStream();
			element.serialize(bao);
			byte[] inPayload = bao.toByteArray();
			ByteArrayInputStream is = new ByteArrayInputStream(inPayload);
			String wmJavaEncoding;
			if(encoding != null) {
				wmJavaEncoding = encoding;
			}
			else {
				wmJavaEncoding = EncUtil.getFileEncoding(); // default encoding
			}
			Document node = new Document(is, null, EncodingNames.getIANAName(wmJavaEncoding), false, true);
			// The whole document is loaded before the first element is taken, so the returned node
			// is fully built.
			node.completeLoad();
			// Return the first element
			return (ElementNode)node.getFirstElement();
		} catch (Exception e) {
			throw new AxiomCoderException(e);
		}
	}
	
	/**
	 * Returns the encoding the parser reported for elements built from input, and null for
	 * elements created in memory, which have no builder.
	 */
	public static String getEncoding(OMElement element) {
		OMXMLParserWrapper builder = element.getBuilder();
		if(builder != null) {
			return builder.getCharacterEncoding(); 
		}
		return null;
	}
	
	/**
	 * Sender faults of either SOAP version map to HTTP 400; any other code, including a null one,
	 * since QName.equals(null) is false, maps to 500.
	 */
	public static int getStatusFromAxisFault(AxisFault fault) {
		QName faultCode = fault.getFaultCode();
		if(SOAP12Constants.QNAME_SENDER_FAULTCODE.equals(faultCode) ||
				SOAP11Constants.QNAME_SENDER_FAULTCODE.equals(faultCode)){
			return 400;
		}else{
			return 500;
		}
	}
	
	public static String getSOAPRole() {
		String resolvedSOAPActorInfo = SOAP.resolveSOAPActorInfo();
		try{
			URL url = new URL(resolvedSOAPActorInfo);
			String path = url.getPath();
			if(path != null && path.trim().length() > 0){
				// Starting the search at index 1 skips the leading slash; a path with one segment
				// such as "/ws" gives -1 and the URL is kept whole.
				int slashIndex = path.indexOf('/', 1);
				if(slashIndex > 0){
					// Part of the path after the first segment
					path = path.substring(slashIndex);
					//get index of path in original URL
					int pathIndex = resolvedSOAPActorInfo.indexOf(path);
					if(pathIndex >= 0){
						// Remove path portion
						resolvedSOAPActorInfo = resolvedSOAPActorInfo.substring(0, pathIndex);
					}
				}
			}
			// On a malformed URL this step is skipped, so the previously stored actor is returned
			// unchanged.
			if(resolvedSOAPActorInfo != null && resolvedSOAPActorInfo.length() > 0){
				SOAP.setSOAPActor(resolvedSOAPActorInfo);
			}
		}catch(MalformedURLException ex){
			//		this check is to check if the actor is a valid url.If it is not, it may be a
			// custom actor.skip the rest of the logic
		}
		
		return SOAP.getSOAPActor();
	}
	
	/**
	 * Builds the fault on a fresh default envelope of the requested SOAP version.
	 */
	public static SOAPEnvelope buildSOAPFault(AxisFault axisFault, boolean isSOAPVersion_1_2){
		return addFaultToMessage(getAxiomSOAPFactory(isSOAPVersion_1_2).getDefaultEnvelope(), axisFault);
	}
	
	/**
	 * Returns null for a null envelope. The factory is chosen from the envelope's own namespace so
	 * the added elements match its version.
	 */
	public static SOAPEnvelope addFaultToMessage(SOAPEnvelope faultEnvelope, AxisFault axisFault) {
		if(faultEnvelope == null) 
			return null;
		
		boolean isSOAPVersion_1_2 = isSOAPVersion_1_2(faultEnvelope);
		SOAPFactory soapFactory = getAxiomSOAPFactory(isSOAPVersion_1_2);
		
		try{
			AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
			// The body is emptied and an empty fault added before the overload below runs, because
			// that overload reads the fault back with getBody().getFault().
			soapServices.removeBodyBlock(faultEnvelope);
			soapServices.addSOAPFault(faultEnvelope, soapFactory);
		}catch(ServiceException e){
			e.printStackTrace();
			Server.logError(e);
		}
		return addFaultToMessage(faultEnvelope, axisFault, isSOAPVersion_1_2, soapFactory);
	}

	/**
	 * Fills the fault added by the caller. The fault's cause, or the fault itself when there is
	 * none, is kept so a detail can always be derived from some throwable.
	 */
	private static SOAPEnvelope addFaultToMessage(SOAPEnvelope faultEnvelope, AxisFault axisFault, boolean isSOAPVersion_1_2, SOAPFactory soapFactory) {
		AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);		
		Throwable exceptionCause = axisFault.getCause();
		if(exceptionCause == null) {
			exceptionCause = axisFault;
		}
		
		// add headers
		Iterator iter = axisFault.headerIterator();
		while (iter.hasNext()) {
			SOAPHeaderBlock header = (SOAPHeaderBlock) iter.next();
			faultEnvelope.getHeader().addChild(header);
		}
		SOAPFault soapFault = faultEnvelope.getBody().getFault();
		// add faultcode, this should always be present		
		try{
			QName qName = axisFault.getFaultCode();
			if(qName != null) {
				soapServices.addFaultCode(faultEnvelope, soapFactory, qName);
			}		
			else {
				// A missing fault code falls back to the envelope version's receiver code.
				soapServices.addFaultCode(faultEnvelope, soapFactory, faultEnvelope.getVersion().getReceiverFaultCode());
			}
		}catch(ServiceException e){
			e.printStackTrace();
			Server.logError(e);
		}
		
		// set faultsubcode if present
		if(isSOAPVersion_1_2){
			List<QName> faultSubCodes = axisFault.getFaultSubCodes();
			if(faultSubCodes != null && faultSubCodes.size() > 0) {
				try{
					soapServices.clearFaultSubCodes(faultEnvelope);
					soapServices.addFaultSubCodes(faultEnvelope, soapFactory, faultSubCodes.toArray(new QName[faultSubCodes.size()]));				
				}catch(ServiceException e){
					e.printStackTrace();
					Server.logError(e);
				}
			}
		}
		
		InvokeState currentInvokeState = InvokeState.getCurrentState();
		// set faultreason
		SOAPFaultReason faultReasonElement = axisFault.getFaultReasonElement();
		if (faultReasonElement != null){
			soapFault.setReason(faultReasonElement);
		}else{
			String faultReason = axisFault.getReason();
			if(faultReason == null) {
				faultReason = "unknown";
			}
			try{
				// The reason text, or "unknown" when the fault has none, is tagged with the RFC
				// 3066 language of the current invoke context.
				soapServices.addFaultReason(faultEnvelope, soapFactory, faultReason, currentInvokeState.getIContext().getRfc3066());
			}catch(ServiceException e){
				e.printStackTrace();
				Server.logError(e);
			}
		}

		SOAPFaultNode faultNodeElement = axisFault.getFaultNodeElement();
		if (faultNodeElement != null){
			soapFault.setNode(faultNodeElement);
		} else {
			String resolvedSOAPActorInfo = SOAP.resolveSOAPActorInfo();
			// A node is added only for SOAP 1.2, falling back to the resolved actor; a SOAP 1.1
			// fault without a node element gets none.
			if(isSOAPVersion_1_2){
				String faultNode = axisFault.getFaultNode();
				if (faultNode == null) {
					faultNode = resolvedSOAPActorInfo;
				}
				try{
					soapServices.addFaultNode(faultEnvelope, soapFactory, faultNode);
				}catch(ServiceException e){
					e.printStackTrace();
					Server.logError(e);
				}
			}
		}
		
		// set fault role
		
		SOAPFaultRole faultRoleElement = axisFault.getFaultRoleElement();
		if (faultRoleElement != null){
			soapFault.setRole(axisFault.getFaultRoleElement());
		} else {
			String faultRole = axisFault.getFaultRole();
			if(faultRole == null) {
				// Without an explicit role the trimmed actor from getSOAPRole is used, which also
				// updates the stored SOAP actor.
				faultRole = WSStackUtils.getSOAPRole();
			}
			try{
				soapServices.addFaultRole(faultEnvelope, soapFactory, faultRole);
			}catch(ServiceException e){
				e.printStackTrace();
				Server.logError(e);
			}
		}

		SOAPFaultDetail faultDetailElement = axisFault.getFaultDetailElement();
		if (faultDetailElement != null){
			soapFault.setDetail(faultDetailElement);
		}else{
			// A detail element is created if absent, then filled from the fault's detail element
			// or, lacking that, from the exception cause.
			if (soapFault.getDetail() == null) {
				soapFactory.createSOAPFaultDetail(soapFault);
			}
			if (axisFault.getDetail() != null) {
				soapFault.getDetail().addDetailEntry(axisFault.getDetail());
			} else {
				try{
					soapServices.setFaultDetailFromException(faultEnvelope, getSOAPProtocol(faultEnvelope), soapFactory, exceptionCause);
				}catch(ServiceException e){
					e.printStackTrace();
					Server.logError(e);
				}
			}
		}
		
		// An empty detail is detached so the fault carries no empty detail element.
		if (!soapFault.getDetail().getChildren().hasNext()) {
			soapFault.getDetail().detach();
		}

		return faultEnvelope;
	
	}
	
	/**
	 * Falls back to in-out when the context has no "$IS.OPERATION" property; a value of any type
	 * other than WSOperation fails the cast.
	 */
	public static MEPType getMEPType (MessageContext msgContext) {
		//Default
		MEPType mepType = MEPType.MEP_URI_IN_OUT;
		
		WSOperation wsOpn = (WSOperation) msgContext.getProperty ("$IS.OPERATION");
		if (wsOpn != null) {
			mepType = wsOpn.getMEPType();
		}
				
		return mepType;
	}
	
	/**
	 * Ensure that consumer descriptors only reference policies available in the policy repository.
	 * there are 3 cases that preceed the consumer descriptor validation
	 * 1.) consumer is inbound -> skip
	 * 2.) consumer is in compatibility mode -> skip
	 * 3.) consumer is not inbound and not compatibility mode -> then need to check if the descriptor can access the policy reference -> perform check
	 */
   public static void validatePoliciesForConsumer(NSWSDescriptor wsd) throws NSException { 	  
	   if (!wsd.isInbound() && !wsd.isCompatibilityModeEnabled()) {
			IWSPolicyManager policyManager = null;
			try {
				policyManager = PolicyManagerFactory.newInstance().getPolicyManager();
			} catch (WSSPolicyException e){
				throw new NSException(e);
			}
			// The repository map is keyed by policy ID; a descriptor with no policy IDs passes,
			// and the first unknown ID throws, naming the descriptor's node and that ID.
			Map<String, String> policyRepositoryList = policyManager.listPolicies();
			if (wsd.getPolicyIds() != null) {
				String[] policyIds = wsd.getPolicyIds();				
				for (String policyId : policyIds) {			
					if (!policyRepositoryList.containsKey(policyId)) {					
						throw new NSException(NSWebsvcExceptionBundle.class,
								NSWebsvcExceptionBundle.POLICY_UNAVAIABLE_FOR_CONSUMER_EXCEPTION, "",
								new Object[]{wsd.getNSName().getNodeName().toString(), policyId});
					}					
				}
			}
	   }
   }

}
