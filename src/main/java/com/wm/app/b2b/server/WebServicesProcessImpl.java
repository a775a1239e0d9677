/*
 * process handles one request end to end, and the static helpers each do one step of it:
 * protocolOf picks SOAP 1.1 or 1.2 from the Content-Type, readMessage parses the body,
 * firstBodyElement feeds the operation lookup, invoke runs the service and respond writes the
 * reply. The protocol is fixed before anything else so that any later fault is written in the same
 * SOAP version. No state is kept between requests.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.xml.ElementNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

/**
 * Serves web service descriptors on the server's own SOAP stack (descriptors in compatibility
 * mode, or any when the web service stack is not up): the request's descriptor comes from the
 * URL, its binder from the port or protocol, the operation from the SOAP action or the first body
 * element; the body is decoded by the binder's style and use with the operation's request record,
 * the service invoked and its output encoded with the response record. A failure is answered with
 * a SOAP fault (HTTP 500).
 */
public class WebServicesProcessImpl
{
    public boolean process(ProtocolState state) throws IOException, AccessException
    {
        // Computed outside the try so every fault built below, including the catch-all one,
        // carries the request's protocol.
        String protocol = protocolOf(state.getRequestFieldValue("Content-Type"));
        try
        {
            WSDServiceName name = new WSDServiceName(state.getHttpRequestUrl());
            // A URL with no descriptor name skips the namespace lookup and ends in the not-found
            // fault.
            NSWSDescriptor wsd = name.getWsdNSName() == null ? null : Namespace.getWebServiceDescriptor(name.getWsdNSName());
            if (wsd == null)
                throw new SOAPException("Client", SOAPExceptionBundle.WSDL_SERVICE_NOT_FOUND, SOAP.getSOAPActor(), null,
                        new Object[] {name.getName()}, null, null, true, protocol);
            SOAPMessage request = readMessage(state, protocol);
            final ElementNode first = firstBodyElement(request);
            String action = state.getRequestFieldValue("SOAPAction");
            // The anonymous subclass gives the binder lookup the first body element's qualified
            // name, with a missing namespace URI as the empty one; a missing SOAPAction is passed
            // as an empty string.
            BinderLookupInfo info = new BinderLookupInfo(name, action == null ? "" : action, protocol, true, true, true) {
                public javax.xml.namespace.QName getFirstElementName()
                {
                    return first == null ? null : new javax.xml.namespace.QName(
                            first.getNamespaceURI() == null ? "" : first.getNamespaceURI(), first.getLocalName());
                }
            };
            WSBinder binder = wsd.findBinder(info);
            // No binder and no matching operation both end in the same operation-not-found fault,
            // which quotes the SOAPAction.
            WSOperation op = binder == null ? null : binder.identify(info);
            if (op == null)
                throw new SOAPException("Client", SOAPExceptionBundle.OPERATION_NOT_FOUND, SOAP.getSOAPActor(), null,
                        new Object[] {action}, null, null, true, protocol);
            NSNode svc = op.getService();
            // Only a BaseService can be run through InvokeManager; any other node is reported as
            // service not found.
            if (!(svc instanceof BaseService))
                throw new SOAPException("Client", SOAPExceptionBundle.SERVICE_NOT_FOUND, SOAP.getSOAPActor(), null,
                        new Object[] {action}, null, null, true, protocol);
            ISoapCoder coder = coder(binder, protocol);
            // A missing request or response body leaves its record null, and the coder is then
            // given null for it.
            NSRecord in = op.getWSRequest() == null || op.getWSRequest().getWSBody() == null ? null
                    : op.getWSRequest().getWSBody().getNSRecord();
            NSRecord out = op.getWSResponse() == null || op.getWSResponse().getWSBody() == null ? null
                    : op.getWSResponse().getWSBody().getNSRecord();
            IData pipeline = coder.decode(request, in);
            IData output = invoke(state, (BaseService) svc, pipeline, protocol);
            // A newly made and configured coder does the encoding, so the response starts from a
            // fresh coder rather than the decoding one.
            coder = coder(binder, protocol);
            // The response root takes the request element's namespace, or the descriptor's target
            // namespace when there is none; for operation getQuote the root is named
            // getQuoteResponse.
            String ns = first == null || first.getNamespaceURI() == null ? wsd.getTargetNamespace() : first.getNamespaceURI();
            coder.setRootElementName(com.wm.util.QName.create(ns, op.getOperationName() + "Response"));
            respond(state, 200, "OK", coder.encode(output, out).toString(), protocol);
        }
        catch (SOAPException e)
        {
            fault(state, e);
        }
        catch (AccessException e)
        {
            // Rethrown so the caller deals with the access denial rather than it being sent as a
            // SOAP fault.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure becomes a Server fault carrying the exception's localized message,
            // with the exception as its cause.
            fault(state, new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(),
                    null, new Object[] {e.getLocalizedMessage()}, e, null, true, protocol));
        }
        // Reached only after a response, success or fault, has been written.
        return true;
    }

    static String protocolOf(String contentType)
    {
        // Only a type starting with application/soap+xml, in any case, means SOAP 1.2; a missing
        // type or any other, such as text/xml, gives SOAP 1.1.
        return contentType != null && contentType.toLowerCase().startsWith("application/soap+xml")
                ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
    }

    private static ISoapCoder coder(WSBinder binder, String protocol)
    {
        // The coder class follows the binding's style and use combination.
        ISoapCoder coder = SoapCoderFactory.create(SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse()));
        coder.setProtocol(protocol);
        coder.setProviderSideCoder(true);
        coder.setLegacyCall(false);
        return coder;
    }

    /** The request's SOAP message, read with the request's content type. */
    static SOAPMessage readMessage(ProtocolState state, String protocol) throws SOAPException, IOException
    {
        MimeHeaders headers = new MimeHeaders();
        String type = state.getRequestFieldValue("Content-Type");
        // Without a Content-Type header the message is parsed with no MIME headers at all.
        if (type != null)
            headers.addHeader("Content-Type", type);
        InputStream in = state.getInStream();
        try
        {
            return (SOAPMessage) MessageFactory.newInstance(protocol).createMessage(headers, in);
        }
        catch (javax.xml.soap.SOAPException e)
        {
            // A body that cannot be parsed is reported as a Client fault carrying the parser's
            // message.
            throw new SOAPException("Client", SOAPExceptionBundle.VALIDATE_FAILED, SOAP.getSOAPActor(),
                    e.getMessage(), null, e, null, true, protocol);
        }
    }

    static ElementNode firstBodyElement(SOAPMessage m) throws SOAPException
    {
        org.w3c.dom.Node n = m.getBodyNode().getFirstChild();
        // Skips text and other non-element children; an empty body gives null.
        while (n != null && !(n instanceof ElementNode))
            n = n.getNextSibling();
        return (ElementNode) n;
    }

    /** Invokes the service as the request's session; a service failure becomes a Server fault. */
    static IData invoke(ProtocolState state, BaseService svc, IData pipeline, String protocol) throws Exception
    {
        // Recorded on the request's invoke state before the call.
        state.getInvokeState().setService(svc);
        try
        {
            // Exceptions other than access and service failures propagate to process, whose
            // catch-all makes its own Server fault of them.
            return InvokeManager.getDefault().invoke(svc, pipeline, false);
        }
        catch (AccessException e)
        {
            // Access denials pass through unchanged so process can rethrow them.
            throw e;
        }
        catch (ServiceException e)
        {
            throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null,
                    new Object[] {e.getLocalizedMessage()}, e, null, true, protocol);
        }
    }

    static void respond(ProtocolState state, int code, String message, String body, String protocol) throws IOException
    {
        state.setResponse(code, message);
        // Content-Type follows the protocol, application/soap+xml for SOAP 1.2 and text/xml
        // otherwise, always with the UTF-8 charset.
        String type = "SOAP 1.2 Protocol".equals(protocol) ? "application/soap+xml" : "text/xml";
        state.setResponseFieldValue("Content-Type", type + "; charset=UTF-8");
        // Content-Length counts encoded bytes, not characters: a body of 10 characters with one
        // two-byte character is 11 bytes.
        byte[] bytes = body.getBytes("UTF-8");
        state.setResponseFieldValue("Content-Length", String.valueOf(bytes.length));
        state.write(bytes);
    }

    static void fault(ProtocolState state, SOAPException e) throws IOException
    {
        // The fault body is the exception's message text, sent with status 500 in the fault's own
        // protocol.
        respond(state, 500, "Internal Server Error", e.getMessage(), e.getProtocol());
    }
}
