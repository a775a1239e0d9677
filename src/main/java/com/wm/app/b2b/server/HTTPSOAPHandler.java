package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.xml.ElementNode;

import java.io.IOException;

/**
 * SOAP RPC to the server's services under the SOAP directive (/soap/...): the service is the one
 * the URL names after the directive (folder:service), else the one the first body element names
 * (its namespace the folder, its local name the service). The element's content is decoded with
 * the SOAP encoding by the service's input signature, and the output encoded the same way in an
 * element of the service's name + "Response". A failure is answered with a SOAP fault.
 */
public class HTTPSOAPHandler implements HTTPHandler
{
    public boolean process(ProtocolState state) throws IOException, AccessException
    {
        // The protocol read from Content-Type is used for reading the request, the reply and any
        // fault.
        String protocol = WebServicesProcessImpl.protocolOf(state.getRequestFieldValue("Content-Type"));
        try
        {
            SOAPMessage request = WebServicesProcessImpl.readMessage(state, protocol);
            ElementNode first = WebServicesProcessImpl.firstBodyElement(request);
            NSName name = serviceName(state.getHttpRequestUrl(), first);
            BaseService svc = name == null ? null : Namespace.getService(name);
            // A URL without folder:service, and a body element without a namespace, give no name;
            // this is answered as a Client fault naming "".
            if (svc == null)
                throw new SOAPException("Client", SOAPExceptionBundle.SERVICE_NOT_FOUND, SOAP.getSOAPActor(), null,
                        new Object[] {name == null ? "" : name.getFullName()}, null, null, true, protocol);
            NSSignature sig = svc.getSignature();
            NSRecord in = sig == null ? null : sig.getInput();
            NSRecord out = sig == null ? null : sig.getOutput();
            ISoapCoder coder = SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
            coder.setProtocol(protocol);
            IData output = WebServicesProcessImpl.invoke(state, svc, coder.decode(request, in), protocol);
            // The reply is encoded by a new rpc/encoded coder set to the same protocol.
            coder = SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
            coder.setProtocol(protocol);
            // The response element keeps the request element's namespace, else the service's
            // folder, e.g. {urn:a.b}echo is answered by {urn:a.b}echoResponse.
            String ns = first == null || first.getNamespaceURI() == null ? name.getInterfaceName().toString()
                    : first.getNamespaceURI();
            com.wm.util.QName root = com.wm.util.QName.create(ns, name.getNodeName() + "Response");
            coder.setRootElementName(root);
            ((SoapCoder) coder).setRoot(root);
            ((SoapCoder) coder).setAURI(root.getNamespaceName());
            WebServicesProcessImpl.respond(state, 200, "OK", coder.encode(output, out).toString(), protocol);
        }
        catch (SOAPException e)
        {
            WebServicesProcessImpl.fault(state, e);
        }
        catch (AccessException e)
        {
            // Access failures go back to the HTTP layer rather than becoming a SOAP fault.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure becomes a Server fault carrying its message.
            WebServicesProcessImpl.fault(state, new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
                    SOAP.getSOAPActor(), null, new Object[] {e.getLocalizedMessage()}, e, null, true, protocol));
        }
        // Every path that does not throw has answered the request, with a reply or a fault.
        return true;
    }

    /** The service of /soap/folder:service, else of the element {folder}service. */
    static NSName serviceName(String url, ElementNode first)
    {
        String path = url == null ? "" : url;
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        // the request URL comes without its leading '/'
        while (path.startsWith("/"))
            path = path.substring(1);
        String directive = SOAP.getSOAPdirective() + "/";
        String rest = path.startsWith(directive) ? path.substring(directive.length()) : "";
        // A ':' after the first character marks folder:service, e.g. "<directive>/a.b:echo?x=1"
        // names a.b:echo, with the query dropped.
        if (rest.indexOf(':') > 0)
            return NSName.create(rest);
        if (first == null)
            return null;
        String ns = first.getNamespaceURI();
        if (ns == null || ns.length() == 0)
            return null;
        // A "urn:" prefix is dropped, so {urn:a.b}echo names service echo in folder a.b.
        if (ns.startsWith("urn:"))
            ns = ns.substring(4);
        return NSName.create(ns, first.getLocalName());
    }
}
