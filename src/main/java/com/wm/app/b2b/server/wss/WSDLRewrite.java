package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.wss.wsdl.HTTPEndpointRewrite;
import com.wm.app.b2b.server.wss.wsdl.WSDLEndpointRewrite;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.wsdl.JavaxWSDLUtils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;

/**
 * WSDLRewrite populates 'soap12:address' (or 'soap:address') elements of a
 * javax.wsdl.Definition with this server's reachable address
 */
public class WSDLRewrite {

    /**
     * Maps a SOAP binding transport URI to its rewriter; a Hashtable so registration and lookup
     * are synchronized per call.
     */
    static Hashtable<String, WSDLEndpointRewrite> rewriteMap;

    static {
        rewriteMap = new Hashtable<String, WSDLEndpointRewrite>();
        HTTPEndpointRewrite httpRewrite = new HTTPEndpointRewrite();
        // Both SOAP 1.1 and SOAP 1.2 HTTP transport URIs share one rewriter instance.
        registerEndpointRewrite("http://schemas.xmlsoap.org/soap/http", httpRewrite);
        registerEndpointRewrite("http://www.w3.org/2003/05/http", httpRewrite);

    }


    /**
     * Called to register a transport with a particular rewriter. In order for a transport to be
     * rewritten a corresponding transport rewriter must exist here.
     * Custom transports will need to register their own rewriters.
     * 
     * @param transportURI
     *            - The URI of the transport
     * @param rewrite
     *            - the Rewriter associated with this transport
     */
    public static void registerEndpointRewrite(String transportURI, WSDLEndpointRewrite rewrite) {
        // Registering the same URI again replaces the previous rewriter.
        rewriteMap.put(transportURI, rewrite);
    }


    /**
     * Called to unregister a transportURI. When a transportURI is unregistered its endpoints
     * will not be rewritten.
     * 
     * @param transportURI
     */
    public static void removeEndpointRewrite(String transportURI) {
        rewriteMap.remove(transportURI);
    }


    /**
     * Rewrites the endpoints for the given Definition
     * 
     * @param originalWsdl
     *            - the Definition to rewrite
     */
    public static void modifyEndpoints(Definition originalWsdl, NSWSDescriptor descriptor) {

        // Every port of every service is visited; ports are rewritten in place on the passed
        // Definition.
        Collection<?> collection;
        collection = originalWsdl.getAllServices().values();

        Iterator<?> svcIter;
        svcIter = collection.iterator();

        while (svcIter.hasNext()) {
            Service wsdlService;
            wsdlService = (javax.wsdl.Service)svcIter.next();
            // Obtain all ports
            Map<String, Port> portMap;
            portMap = wsdlService.getPorts();
            Iterator<String> portKeys;
            portKeys = portMap.keySet().iterator();

            if (portKeys != null) {
                while (portKeys.hasNext()) {
                    String portKey;
                    portKey = portKeys.next();
                    Port port;
                    port = portMap.get(portKey);
                    Binding portBinding;
                    portBinding = port.getBinding();
                    // The binding is reloaded from the containing definition, because the binding
                    // referenced by the port may be only a reference without its extensibility
                    // elements.
                    portBinding = JavaxWSDLUtils.getBindingFromContainingDefinition(portBinding.getQName(),
                                                                                    originalWsdl);

                    ExtensibilityElement ex;
                    ex = JavaxWSDLUtils.getExtElementNamespace(portBinding, "binding");
                    String transportName;
                    // Non-SOAP bindings yield a null transport name, which has no rewriter; the
                    // lookup is skipped because Hashtable.get refuses a null key.
                    transportName = getTransportName(ex);
                    WSDLEndpointRewrite rewrite;
                    rewrite = transportName == null ? null : rewriteMap.get(transportName);
                    WSBinder binder;
                    binder = descriptor.getBinder(portBinding.getQName().getLocalPart());
                    // A port is rewritten only when its transport has a registered rewriter and
                    // the descriptor has a binder with the binding's local name; otherwise it is
                    // left unchanged.
                    if (rewrite != null && binder != null) {
                        rewrite.rewriteEndpoint(port, binder);
                    }
                }
            }
        }
    }


    /**
     * Returns the transport URI of the given extElement
     * 
     * @param wsdlBindingExtElement
     *            - The ExtensibilityElement to get the transportName from
     * @return - String transport name
     */
    private static String getTransportName(ExtensibilityElement wsdlBindingExtElement) {
        // Returns null for any element that is neither a SOAP 1.1 nor SOAP 1.2 binding, including
        // null.
        String retval = null;

        if (wsdlBindingExtElement instanceof SOAPBinding) {
            retval = ((SOAPBinding)wsdlBindingExtElement).getTransportURI();
        } else if (wsdlBindingExtElement instanceof SOAP12Binding) {
            retval = ((SOAP12Binding)wsdlBindingExtElement).getTransportURI();
        }
        return retval;
    }

}
