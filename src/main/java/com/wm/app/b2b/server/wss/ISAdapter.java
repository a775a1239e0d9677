/*
 * Bridges a SOAP web-service stack and a server's service invocation layer: it turns an incoming
 * Apache Axiom SOAP envelope into a service pipeline, invokes the operation's endpoint service,
 * and turns the result into a response envelope or an AxisFault. The parameterized execute drives
 * the sequence. initializeAdapterState fills the instance fields from the in-context properties.
 * decodeSOAPRequestAndInvokeEndpointService builds the pipeline by one of several routes and calls
 * the service. For in-out exchanges, encodeServiceOutputAndCreateSOAPResponse then builds the
 * reply. Every helper reads the per-request fields, so initializeAdapterState must run first, and
 * an instance holds the state of a single request.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.api.AbstractAdapter;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;
import com.zallador.wsstack.adapter.api.AdapterNotPreparedException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.w3c.dom.Document;

/**
 * Adapter bound to one in-context and one out-context. Only execute(MEPType) does work; the other
 * execute overloads reject every call.
 */
public class ISAdapter extends AbstractAdapter {
        
	/**
	 * Read once when the class loads, default false. When true and the body has no signature
	 * owner, the request body goes into the pipeline as "XMLNode" and the reply is read back from
	 * "XMLNode", replacing the soapRequestData/soapResponseData pair.
	 */
	private static final boolean use71xmlNode = Config.getBooleanProperty(false,"watt.server.ws.71xmlNode");
    private InvokeState invokeState;
    private NSWSDescriptor wsd;
    private WSBinder binder;
    /**
     * Placeholder until initializeAdapterState derives the real value from the binder's style and
     * use.
     */
    private CoderConstants.STYLE_USE styleAndUse = CoderConstants.STYLE_USE.document_literal;
    private WSOperation operation;
    private BaseService endpointService;
    private WSReqMessage wsRequestMessage;
    private WSBody wsRequestBody;
    private NSRecord bodyInputSignature;
    private WSRespMessage wsResponseMessage;
    private WSBody wsResponseBody;
    private NSRecord bodyOutputSignature;
    private String soapAction;
    /**
     * Used as a "response already built" marker: it stays null until a raw message, an XMLNode or
     * the encoder produces an envelope, and encodeServiceOutput only runs its own encoding while
     * it is null.
     */
    private SOAPEnvelope requestEnvelope;
    private SOAPEnvelope responseEnvelope;
    private String soapVersion;
    /**
     * Created lazily by getSOAPCoder and then reused for decoding, response encoding and fault
     * detail encoding within the same request.
     */
    private AxiomSoapCoder soapCoder;
    /**
     * Shared by every step: decoded inputs go in, it is replaced by the invoke result, and fault
     * lookup reads "$fault" and fault names from it.
     */
    private IData servicePipeline;

    public ISAdapter(AdapterContext inCtx, AdapterContext outCtx) {
	this.setInContext(inCtx);
	this.setOutContext(outCtx);
    }

    public void execute(AdapterContext inContext, AdapterContext outContext) {
        // not used in this implementation
        throw new UnsupportedOperationException("Method ISAdapter#execute(AdapterContext, AdapterContext) not supported");
    }
    
    public void execute() throws AdapterNotPreparedException {
        // not used in this implementation
        throw new UnsupportedOperationException("Method ISAdapter#execute() not supported");
    }

    /**
     * Control flow by exchange pattern: in-out builds and stores a response envelope;
     * robust-in-only only throws if the service reported a fault; any other pattern sends nothing
     * back. Any non-AxisFault failure is converted into a receiver fault carrying the original
     * exception.
     */
    public void execute(MEPType mepType) throws AxisFault {
        // Debug logging of the raw request; a serialization failure is only logged and does not
        // stop processing.
        if (SoapUtil.isDebug()){
            try {
                JournalLogger.logDebug(18, 88, WSStackUtils.serializeSOAPEnvelope(this.inContext.getSOAPEnvelope()));
            } catch (AxiomCoderException e) {
                e.printStackTrace();
                JournalLogger.logError(9998, 88, e);
            }
        }
        try {
            this.initializeAdapterState();
            this.decodeSOAPRequestAndInvokeEndpointService();
            if (mepType == MEPType.MEP_URI_IN_OUT) {
                this.encodeServiceOutputAndCreateSOAPResponse();
                this.outContext.setSOAPEnvelope(this.responseEnvelope);
            } else if (mepType == MEPType.MEP_URI_ROBUST_IN_ONLY) {
                // With a null cause, buildAndThrowAxisFault throws only when the pipeline holds
                // "$fault" or a declared fault's data; otherwise it returns and the one-way
                // exchange completes silently.
                this.buildAndThrowAxisFault(new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE, "").getLocalizedMessage(), null);
            }
        }
        catch (AxisFault af) {
            throw af;
        }
        catch (Exception e) {
            // Keeps the original exception on the operation context so later stages can reach it
            // after it has been wrapped in an AxisFault.
            MessageContext.getCurrentMessageContext().getOperationContext().setProperty("$IS.ORIGINAL.EXCEPTION", e);
            try {
                // Because a cause is passed, buildAndThrowAxisFault is guaranteed to throw here,
                // either an AxisFault or whatever fails while building it.
                this.buildAndThrowAxisFault(new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e, new String[] { e.getMessage() }).getLocalizedMessage(), e);
            }
            catch (AxisFault af) {
                throw af;
            }
            catch (Exception ex) {
                // Fallback when building the fault itself failed: a plain receiver fault with the
                // original exception as its cause, without pipeline fault details.
                ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e, new String[] { e.getMessage() });
                AxisFault af = new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), e);
                throw af;
            }
        }
        finally {
            // Runs on success and failure alike so the out-context carries the descriptor, binder,
            // operation and security context forward. An AxisFault thrown here replaces any
            // exception already propagating.
            try {
                this.initializeOutContext();
            }
            catch (AdapterContextException e2) {
                ServiceException se2 = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e2, new String[] { e2.getMessage() });
                AxisFault af2 = new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se2.getLocalizedMessage(), e2);
                throw af2;
            }
        }
    }
    
    private void initializeOutContext() throws AdapterContextException {
        if (this.outContext != null) {
            this.outContext.setProperty("$IS.WSD.SERVICE.NAME", this.inContext.getProperty("$IS.WSD.SERVICE.NAME"));
            this.outContext.setProperty("$IS.WSD", this.inContext.getProperty("$IS.WSD"));
            this.outContext.setProperty("$IS.BINDER", this.inContext.getProperty("$IS.BINDER"));
            this.outContext.setProperty("$IS.OPERATION", this.inContext.getProperty("$IS.OPERATION"));
            this.outContext.setProperty("$IS.SECURITY.CONTEXT", this.inContext.getProperty("$IS.SECURITY.CONTEXT"));
        }
    }

    private void decodeSOAPRequestAndInvokeEndpointService() throws Exception {
        // Rejects a request whose envelope SOAP version differs from the binder's protocol, as a
        // sender fault, before anything is decoded or invoked.
        if (this.requestEnvelope != null && !this.soapVersion.equals(this.binder.getSOAPProtocol())) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_SOAP_VERSION_MISMATCH, "", new Object[] { this.soapVersion, this.binder.getSOAPProtocol() });
            throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
        }
        IDataCursor servicePipelineCursor = null;
        try {
            servicePipelineCursor = this.servicePipeline.getCursor();
            // The invoke state gets the service and pipeline before decoding, so decoding and
            // header processing run with the current service already registered.
            this.invokeState.setService(this.endpointService);
            this.invokeState.setPipeline(this.servicePipeline);
            this.decodeSOAPRequestAndPrepareServicePipeline(servicePipelineCursor);
            this.addHeadersToServicePipeline(servicePipelineCursor);
            this.invokeEndpointService();
        }
        finally {
            if (servicePipelineCursor != null) {
                servicePipelineCursor.destroy();
            }
        }
    }

    private void decodeSOAPRequestAndPrepareServicePipeline(IDataCursor servicePipelineCursor) throws AxiomCoderException, SOAPException {
        // Defaults to "no owner" when the operation has no request message or body, which routes
        // the request to the raw-message branch below unless the descriptor is WSDL-first.
        int bodySignatureOwnerType = WSBody.OWNER_NONE;
        if (this.wsRequestMessage != null && this.wsRequestMessage.getWSBody() != null) {
            this.wsRequestBody = this.wsRequestMessage.getWSBody();
            bodySignatureOwnerType = this.wsRequestBody.get_nsOwnerType();
            this.bodyInputSignature = this.wsRequestBody.getNSRecord();
        }
        // Raw branch: for descriptors that are not WSDL-first and whose body is XML-owned or
        // unowned, the service receives the SOAP message itself instead of decoded fields.
        if (this.wsd.getWSDType() != NSWSDescriptor.WSD_WSDL_FIRST && (bodySignatureOwnerType == WSBody.OWNER_XML || bodySignatureOwnerType == WSBody.OWNER_NONE)) {
            SOAPMessage ISSoapRequest = WSStackUtils.createISSoapMessage(this.requestEnvelope);
            // With the 7.1 flag on and an unowned body, only the SOAP body element is placed under
            // "XMLNode" and no response message is pre-created;
            // encodeServiceOutputAndCreateSOAPResponse reads the reply from the same key.
            if (ISAdapter.use71xmlNode && bodySignatureOwnerType == WSBody.OWNER_NONE){
            	SOAPBody body = (SOAPBody) ISSoapRequest.getSOAPBody();
				if (body != null ){
					IDataUtil.put(servicePipelineCursor, "XMLNode", body);
				}            		
            } else {
	            IDataUtil.put(servicePipelineCursor, "soapRequestData", ISSoapRequest);
	            // An empty response message of the request's SOAP version is pre-created so the
	            // service can fill it in. The encoding step later picks it up from
	            // "soapResponseData".
	            SOAPMessage ISSOAPResponse = (SOAPMessage)MessageFactory.newInstance(this.soapVersion).createMessage();
	            IDataUtil.put(servicePipelineCursor, "soapResponseData", ISSOAPResponse);
            }
        } else {
            // Typed branch: with no service signature, nothing is decoded into the pipeline.
            NSSignature serviceSignature = this.endpointService.getSignature();
            if (serviceSignature != null) {
                NSRecord serviceInputSignature = serviceSignature.getInput();
                // A signature input may be a reference; it is resolved to the referenced record
                // before field lookup.
                if (serviceInputSignature instanceof NSRecordRef) {
                    serviceInputSignature = ((NSRecordRef)serviceInputSignature).getNSRecord();
                }
                // A service that declares a "soapRequestData" input still gets the raw request and
                // response messages, even when the descriptor would otherwise decode the body.
                if (serviceInputSignature != null && serviceInputSignature.getFieldByName("soapRequestData") != null) {
                    SOAPMessage ISSoapRequest = WSStackUtils.createISSoapMessage(this.requestEnvelope);
                    IDataUtil.put(servicePipelineCursor, "soapRequestData", ISSoapRequest);
                    SOAPMessage ISSOAPResponse = (SOAPMessage)MessageFactory.newInstance(this.soapVersion).createMessage();
                    IDataUtil.put(servicePipelineCursor, "soapResponseData", ISSOAPResponse);
                } else {
                    boolean isDOCLiteralWSDCreatedFromISGeneratedWSDL = false;
                    // The document-literal check from an IS-generated WSDL only affects the coder
                    // if this is the first getSOAPCoder call of the request, because the coder is
                    // cached.
                    if (this.styleAndUse == CoderConstants.STYLE_USE.document_literal && WSDUtil.isWSDCreatedFromISGeneratedWSDL(this.wsd, this.wsRequestBody)) {
                        isDOCLiteralWSDCreatedFromISGeneratedWSDL = true;
                    }
                    AxiomSoapCoder soapCoder = this.getSOAPCoder(isDOCLiteralWSDCreatedFromISGeneratedWSDL);
                    IData decodedRequest = soapCoder.decodeSOAPEnvelope(this.requestEnvelope, this.bodyInputSignature);
                    // Decoded body fields are copied into the existing pipeline, so values already
                    // supplied by the caller's pipeline stay unless the decoder produces the same
                    // key.
                    IDataUtil.copy(decodedRequest, this.servicePipeline);
                }
            }
        }
    }

    private void invokeEndpointService() throws Exception, AxisFault {
        // MTOM cached-file cleanup is suspended while the service runs and restored in the finally
        // block, even when the invoke fails.
        this.invokeState.setCleanUpMTOMCachedFiles(false);
        try {
            // The pipeline is replaced by the invoke result; later encoding and fault lookup read
            // this returned object, not the one that was passed in.
            this.servicePipeline = InvokeManager.getDefault().invoke(this.endpointService, this.servicePipeline, false);
            // The result pipeline is handed to the out-context only when the caller supplied a
            // pipeline through the in-context.
            if (this.inContext.getProperty("servicePipeline") != null && this.outContext != null) {
                this.outContext.setProperty("servicePipeline", this.servicePipeline);
            }
        }
        catch (AccessException ae) {
            // An authorization failure marks the session and in-context as denied and surfaces as
            // a sender fault rather than a receiver fault.
            this.invokeState.setAuthFailedOnSession();
            AuthorizationHandler.setAccessDenied(this.inContext);
            throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), ae.getLocalizedMessage(), ae);
        }
        finally {
            this.invokeState.setCleanUpMTOMCachedFiles(true);
        }
    }

    private void addHeadersToServicePipeline(IDataCursor servicePipelineCursor) throws Exception {
        SOAPHeader soapHeader = this.requestEnvelope.getHeader();
        // Headers reach the pipeline only when at least one header element exists and the
        // descriptor enables headers in the pipeline; otherwise "soapHeaders" is left unset.
        if (soapHeader != null && soapHeader.getFirstElement() != null && this.wsd.isHeadersInPipelineEnabled()) {
            // A separate header coder is built rather than the cached body coder, so header
            // decoding does not depend on the body coder's state.
            AxiomSoapCoderContext coderContext = new AxiomSoapCoderContext(this.wsd, this.soapVersion, true, this.wsd.getWSDType() == NSWSDescriptor.WSD_WSDL_FIRST, false, WSStackUtils.getEncoding(this.requestEnvelope));
            AxiomSoapCoder soapCoderForHeader = HeaderUtil.buildAxiomSoapCoderForHeaders(this.styleAndUse, coderContext);
            // The declared header definitions are passed when the operation has a request message;
            // otherwise null is passed to the header decoding.
            WSHeader[] headers = (this.wsRequestMessage != null) ? this.wsRequestMessage.getWSHeaders() : null;
            IData headerAsData = HeaderUtil.getSoapHeadersAsDataForPipeline(soapHeader, headers, soapCoderForHeader, this.wsd);
            IDataUtil.put(servicePipelineCursor, "soapHeaders", headerAsData);
        }
    }

    private void encodeServiceOutputAndCreateSOAPResponse() throws Exception, AxisFault {
        IDataCursor servicePipelineCursor = this.servicePipeline.getCursor();
        try {
            // Runs first so that a fault the service reported in "$fault" or under a declared
            // fault name becomes an AxisFault instead of a normal response; it returns quietly
            // when no fault data exists.
            this.buildAndThrowAxisFault(new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE, "").getLocalizedMessage(), null);
            int bodySignatureOwnerType = WSBody.OWNER_NONE;
            if (this.wsResponseMessage != null && this.wsResponseMessage.getWSBody() != null) {
                this.wsResponseBody = this.wsResponseMessage.getWSBody();
                bodySignatureOwnerType = this.wsResponseBody.get_nsOwnerType();
                this.bodyOutputSignature = this.wsResponseBody.getNSRecord();
            }
            // Mirrors the request routing: for descriptors that are not WSDL-first with XML-owned
            // or unowned response bodies, the service is expected to supply the reply directly.
            if (this.wsd.getWSDType() != NSWSDescriptor.WSD_WSDL_FIRST && (bodySignatureOwnerType == WSBody.OWNER_XML || bodySignatureOwnerType == WSBody.OWNER_NONE)) {
            	if (ISAdapter.use71xmlNode && bodySignatureOwnerType == WSBody.OWNER_NONE) {
            		// If "XMLNode" is missing, the envelope stays null and the encoder path below
            		// takes over. If its value is not a DOM Document, an empty envelope is sent.
            		if (servicePipelineCursor.first("XMLNode")) {
            			Object respBody = servicePipelineCursor.getValue();
                        this.responseEnvelope = WSStackUtils.createEmptySOAPEnvelope(this.soapVersion);
            			if (respBody instanceof Document) {
            				this.responseEnvelope.getBody().addChild(WSStackUtils.createOMElement((ElementNode)((Document)respBody).getDocumentElement()));
            			}
            			
            		}
            	} else { 
            		this.extractSOAPResponseFromPipeline(servicePipelineCursor);
            	}
            }
           	// A service whose output signature declares "soapResponseData" still provides a raw
           	// response message, even when the descriptor would otherwise encode fields.
           	if (responseEnvelope == null){
           		NSSignature serviceSignature = this.endpointService.getSignature();
                if (serviceSignature != null) {
                    NSRecord serviceOutputSignature = serviceSignature.getOutput();
                    if (serviceOutputSignature instanceof NSRecordRef) {
                        serviceOutputSignature = ((NSRecordRef)serviceOutputSignature).getNSRecord();
                    }
                    if (serviceOutputSignature != null && serviceOutputSignature.getFieldByName("soapResponseData") != null) {
                        this.extractSOAPResponseFromPipeline(servicePipelineCursor);
                    }
                }           		
           	}
            // Does nothing if an envelope was already obtained above; otherwise it encodes the
            // pipeline against the response body signature.
            this.encodeServiceOutput(servicePipelineCursor);
        }
        finally {
            if (servicePipelineCursor != null) {
                servicePipelineCursor.destroy();
            }
        }
    }

    private void encodeServiceOutput(IDataCursor servicePipelineCursor) throws AxiomCoderException {
        // Nothing is encoded when the operation has no response body signature, which leaves
        // responseEnvelope null and the out-context gets a null envelope.
        if (this.responseEnvelope == null && this.bodyOutputSignature != null) {
            NSField[] fields = this.bodyOutputSignature.getFields();
            // Unwraps a single record field: if the signature is one record, say "result", and the
            // pipeline has no "result" key, its child fields are looked up at the pipeline's top
            // level instead.
            if (fields != null && fields.length == 1 && fields[0] instanceof NSRecord && !servicePipelineCursor.first(fields[0].getName())) {
                fields = ((NSRecord)fields[0]).getFields();
            }
            IData dataToEncode = IDataFactory.create();
            IDataCursor dataToEncodeCursor = dataToEncode.getCursor();
            if (fields != null) {
                // Counts repeats of each field name so the n-th occurrence in the signature takes
                // the n-th pipeline value of that name. For fields a, b, a the second "a" gets
                // count 1, moves past the first pipeline "a" and copies the second; with only one
                // "a" in the pipeline, next fails, the count stays 1 and nothing is copied.
                Map<String, Integer> duplicateFields = new HashMap<String, Integer>(fields.length);
                for (NSField oneField : fields) {
                    int fieldCount = 0;
                    if (duplicateFields.containsKey(oneField.getName())) {
                        fieldCount = duplicateFields.get(oneField.getName());
                        ++fieldCount;
                    }
                    duplicateFields.put(oneField.getName(), fieldCount);
                    if (servicePipelineCursor.first(oneField.getName())) {
                        while (fieldCount > 0 && servicePipelineCursor.next(oneField.getName())) {
                            --fieldCount;
                        }
                        if (fieldCount == 0) {
                            // Values are appended in signature order, so the encoded body follows
                            // the signature's field order rather than the pipeline's.
                            dataToEncodeCursor.insertAfter(oneField.getName(), servicePipelineCursor.getValue());
                        }
                    }
                }
            }
            dataToEncodeCursor.destroy();
            // Only a document-literal, WSDL-first descriptor not created from an IS-generated WSDL
            // keeps the coder's default root element name; every other case uses the output
            // message QName supplied by the in-context.
            if (this.styleAndUse != CoderConstants.STYLE_USE.document_literal || this.wsd.getWSDType() != NSWSDescriptor.WSD_WSDL_FIRST || WSDUtil.isWSDCreatedFromISGeneratedWSDL(this.wsd, this.wsRequestBody) || WSDUtil.isWSDCreatedFromISGeneratedWSDL(this.wsd, this.wsResponseBody)) {
                QName elementQName = this.inContext.getOutMessageQName();
                this.getSOAPCoder(false).getAxiomSoapCoderContext().setRootElementName(com.wm.util.QName.create(elementQName.getNamespaceURI(), elementQName.getLocalPart()));
            }
            this.responseEnvelope = this.getSOAPCoder(false).encodeSOAPEnvelope(dataToEncode, this.bodyOutputSignature);
        }
    }

    private void extractSOAPResponseFromPipeline(IDataCursor servicePipelineCursor) throws AxisFault, AxiomCoderException {
        // An absent "soapResponseData" leaves responseEnvelope unchanged, so the caller's null
        // check falls through to field encoding.
        Object responseMessage = IDataUtil.get(servicePipelineCursor, "soapResponseData");
        if (responseMessage != null) {
            if (!(responseMessage instanceof SOAPMessage)) {
                ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.NOT_A_SOAP_MESSAGE, "", new Object[] { "soapResponseData" });
                throw new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), null);
            }
            // A response message of the wrong type or SOAP version is a receiver fault, since the
            // service rather than the client produced it.
            if (!((SOAPMessage)responseMessage).getProtocol().equals(this.soapVersion)) {
                ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_SOAP_RESPONSE_VERSION_MISMATCH, "", new Object[] { ((SOAPMessage)responseMessage).getProtocol(), this.soapVersion });
                throw new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), null);
            }
            this.responseEnvelope = WSStackUtils.createAxisSoapEnvelope((SOAPMessage)responseMessage);
        }
    }

    private void buildAndThrowAxisFault(String defaultReason, Throwable originalCause) throws Exception, AxisFault {
        WSFault wsFault = null;
        WSFault[] faults = null;
        com.wm.util.QName faultWrapperQName = null;
        // With no response message or no declared faults, the loop below has nothing to match and
        // only "$fault" contents or the given cause can produce a fault.
        if (this.wsResponseMessage != null) {
            faults = this.wsResponseMessage.getFaults();
        }
        if (faults == null) {
            faults = new WSFault[0];
        }
        IDataCursor servicePipelineCursor = null;
        servicePipelineCursor = this.servicePipeline.getCursor();
        IData soapFaultData = IDataUtil.getIData(servicePipelineCursor, "$fault");
        IDataCursor soapFaultDataCursor = null;
        if (soapFaultData != null) {
            soapFaultDataCursor = soapFaultData.getCursor();
        }
        // Only the pipeline cursor is released here; the "$fault" cursor stays open because
        // reasons may be written through it below.
        servicePipelineCursor.destroy();
        Object faultDetailData = null;
        NSRecord faultRecord = null;
        // The first declared fault whose name resolves to an IData wins, looking first at
        // "$fault/detail/<name>" and then at the pipeline's top level.
        for (WSFault oneFault : faults) {
            if (soapFaultData != null) {
                faultDetailData = IDataWmPathProcessor.getNode(soapFaultData, "detail/" + oneFault.getName());
            }
            if (!(faultDetailData instanceof IData)) {
                faultDetailData = IDataWmPathProcessor.getNode(this.servicePipeline, oneFault.getName());
            }
            if (faultDetailData instanceof IData) {
                wsFault = oneFault;
                break;
            }
        }
        if (wsFault != null) {
            faultRecord = wsFault.getNSRecord();
            // For service-first descriptors or client-added faults, the detail wrapper element
            // defaults to the target namespace plus the fault name. The fault record's universal
            // name overrides the namespace and, if present, the local name.
            if ((this.wsd != null && this.wsd.getWSDType() == NSWSDescriptor.WSD_SERVICE_FIRST) || wsFault.isAddedByClient()) {
                String namespaceURI = this.wsd.getTargetNamespace();
                String localName = wsFault.getName();
                com.wm.util.QName faultUniversalName = faultRecord.getUniversalName();
                if (faultUniversalName != null) {
                    namespaceURI = faultUniversalName.getNamespace();
                    if (faultUniversalName.getLocalName() != null) {
                        localName = faultUniversalName.getLocalName().toString();
                    }
                }
                faultWrapperQName = com.wm.util.QName.create(namespaceURI, localName);
            }
        }
        // Without a matching declared fault, the generic "detail" record of "$fault" is used as
        // the detail, encoded without a fault record.
        if (faultDetailData == null && soapFaultData != null) {
            faultDetailData = IDataUtil.getIData(soapFaultDataCursor, "detail");
        }
        // Returns normally when there is no cause, no detail and no "$fault". Callers rely on this
        // to use the method as a conditional throw.
        if (originalCause != null || faultDetailData != null || soapFaultData != null) {
            if (soapFaultData == null) {
                soapFaultData = IDataFactory.create();
                soapFaultDataCursor = soapFaultData.getCursor();
            }
            IData[] reasons = IDataUtil.getIDataArray(soapFaultDataCursor, "reasons");
            boolean isDefaultFaultReasonAdded = false;
            // A default reason is supplied only when "$fault" has none. The flag lets it be
            // removed again afterwards so the service's "$fault" record is not left altered.
            if (reasons == null || reasons.length == 0) {
                IDataUtil.put(soapFaultDataCursor, "reasons", new IData[] {IDataFactory.create(new String[][] { { "*body", defaultReason } }) });
                isDefaultFaultReasonAdded = true;
            }
            OMElement encodedFaultDetailElement = null;
            if (faultDetailData instanceof IData) {
                AxiomSoapCoder soapCoder = this.getSOAPCoder(false);
                // The wrapper QName may be null, which clears any root name set earlier on the
                // shared cached coder.
                soapCoder.getAxiomSoapCoderContext().setRootElementName(faultWrapperQName);
                Iterator<OMNode> faultDetails = soapCoder.encodeOMElement((IData)faultDetailData, faultRecord);
                if (faultDetails != null) {
                    while (faultDetails.hasNext()) {
                        OMNode tempfaultDetail = faultDetails.next();
                        // Text and other nodes are skipped, and if several elements come back,
                        // the last one becomes the detail entry.
                        if (tempfaultDetail != null && tempfaultDetail.getType() == OMNode.ELEMENT_NODE) {
                            encodedFaultDetailElement = (OMElement)tempfaultDetail;
                        }
                    }
                }
            }
            AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
            SOAPFactory soapFactory = (SOAPFactory)soapServices.getSOAPFactory(this.soapVersion);
            // A throwaway envelope only hosts the fault element. updateFaultBlock fills code,
            // reasons and similar parts from the fault data before the detail is attached.
            SOAPEnvelope dummyFaultEnvelope = soapFactory.createSOAPEnvelope();
            SOAPBody sb = soapFactory.createSOAPBody(dummyFaultEnvelope);
            SOAPFault sf = soapFactory.createSOAPFault(sb);
            soapServices.updateFaultBlock(dummyFaultEnvelope, this.soapVersion, soapFaultData);
            if (encodedFaultDetailElement != null) {
                SOAPFaultDetail detail = dummyFaultEnvelope.getBody().getFault().getDetail();
                if (detail == null) {
                    detail = soapFactory.createSOAPFaultDetail();
                    sf.setDetail(detail);
                }
                detail.addDetailEntry(encodedFaultDetailElement);
            }
            else if (originalCause != null) {
                // The exception becomes the fault detail only when no encoded detail element
                // exists, so service-supplied detail takes precedence over the exception.
                soapServices.setFaultDetailFromException(dummyFaultEnvelope, this.soapVersion, soapFactory, originalCause);
            }
            AxisFault af = new AxisFault(dummyFaultEnvelope.getBody().getFault());
            if (soapFaultDataCursor != null) {
                if (isDefaultFaultReasonAdded) {
                    IDataUtil.remove(soapFaultDataCursor, "reasons");
                }
                soapFaultDataCursor.destroy();
            }
            throw af;
        }
    }

    /**
     * Returns the coder cached for this request, so the flag and the context built here only apply
     * to the first call. Later calls get that same coder, including any root element name set on
     * its context.
     */
    private AxiomSoapCoder getSOAPCoder(boolean isWSDCreatedFromISGeneratedWSDL) {
        if (this.soapCoder != null) {
            return this.soapCoder;
        }
        AxiomSoapCoderContext coderContext = new AxiomSoapCoderContext(this.wsd, this.soapVersion, true, this.wsd.getWSDType() == NSWSDescriptor.WSD_WSDL_FIRST, isWSDCreatedFromISGeneratedWSDL, WSStackUtils.getEncoding(this.requestEnvelope));
        this.soapCoder = SoapCoderFactory.createAxiomSoapCoder(this.styleAndUse);
        this.soapCoder.setAxiomSoapCoderContext(coderContext);
        return this.soapCoder;
    }

    private void initializeAdapterState() throws Exception, AxisFault {
        // Every later step reads these fields, so this must run before decoding, encoding or fault
        // building.
        this.invokeState = InvokeState.getCurrentState();
        this.soapAction = this.inContext.getSOAPAction();
        // A missing SOAP action becomes an empty string, which then appears in the
        // service-not-found message.
        if (this.soapAction == null) {
            this.soapAction = "";
        }
        this.wsd = (NSWSDescriptor)this.inContext.getProperty("$IS.WSD");
        this.binder = (WSBinder)this.inContext.getProperty("$IS.BINDER");
        this.operation = (WSOperation)this.inContext.getProperty("$IS.OPERATION");
        this.requestEnvelope = this.inContext.getSOAPEnvelope();
        this.soapVersion = WSStackUtils.getSOAPProtocol(this.requestEnvelope);
        // The service, request and response definitions all come from the operation placed in the
        // in-context as "$IS.OPERATION".
        this.endpointService = (BaseService)this.operation.getService();
        this.wsRequestMessage = this.operation.getWSRequest();
        this.wsResponseMessage = this.operation.getWSResponse();
        // An operation without a bound service is reported as a sender fault naming the SOAP
        // action, before any pipeline is created.
        if (this.endpointService == null) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "", new Object[] { this.soapAction });
            throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
        }
        this.styleAndUse = SoapUtil.deriveStyleAndUse(this.binder.getBindingStyle(), this.binder.getBindingUse());
        // A pipeline supplied by the caller through the in-context is reused and extended;
        // otherwise decoding starts from an empty one.
        this.servicePipeline = (IData)this.inContext.getProperty("servicePipeline");
        if (this.servicePipeline == null) {
            this.servicePipeline = IDataFactory.create();
        }
    }
}
