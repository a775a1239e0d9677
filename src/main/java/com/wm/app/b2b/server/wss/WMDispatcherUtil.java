/*
 * Resolves the Axis2 service and operation for an incoming SOAP request from the server's web
 * service descriptors. findService maps the To address to a descriptor and an Axis service, and it
 * leaves the descriptor and service name on the message context. findOperation needs those
 * properties, so it only works after findService has run for the same message. findOperation then
 * fills the context with a cached binder, an endpoint and an identified operation, and maps that
 * operation to an Axis binding operation. In the Dispatch phase, failed lookups become sender
 * faults recorded as the failure reason; earlier phases return null so a later phase can retry.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

/**
 * Provides utility methods to do dispatching before service
 * processing.
 */
public final class WMDispatcherUtil {

    /**
     * SOAP encoding attribute that marks the root element of an RPC/Encoded body.
     */
    private static final QName ROOT_QNAME =
        new QName("http://schemas.xmlsoap.org/soap/encoding/", "root");

    /**
     * Finds the operation of the given service using
     * request metadata sent with the passed in MessageContext.
     * @param axisService
     * @param messageContext
     * @param isTransportPhase
     * @param isAddressingPhase
     * @param isDispatchPhase
     * @return AxisOperation the discovered operation
     * @throws AxisFault on error
     */
    public static AxisOperation findOperation(AxisService axisService,
                                              MessageContext messageContext,
                                              boolean isTransportPhase,
                                              boolean isAddressingPhase,
                                              boolean isDispatchPhase)
      throws AxisFault {
        NSWSDescriptor wsd;

        // Set by findService; null here means no descriptor matched the target address, so there
        // is nothing for this dispatcher to resolve.
        wsd = (NSWSDescriptor)messageContext.getProperty("$IS.WSD");

        if (wsd == null) {
            return null;
        }

        // Populates $IS.BINDER, endpoint and $IS.OPERATION, which are read back just below. The
        // binder and endpoint are only looked up while no binder is cached. The operation is
        // overwritten unless the action is missing during a transport phase with addressing
        // engaged.
        initializeContextWithBinderAndOperation(messageContext,
                                                axisService,
                                                isTransportPhase,
                                                isAddressingPhase,
                                                isDispatchPhase);
        WSBinder binder;
        WSOperation operation;
        AxisEndpoint endpoint;

        binder = (WSBinder)messageContext.getProperty("$IS.BINDER");
        operation = (WSOperation)messageContext.getProperty("$IS.OPERATION");
        endpoint = (AxisEndpoint)messageContext.getProperty("endpoint");

        // Dispatch is the last chance to resolve the request, so a missing binder or operation
        // becomes a sender fault naming the SOAP action instead of a null return.
        if (isDispatchPhase) {
            if (binder == null) {
                ServiceException se;
                se = new ServiceException(SOAPExceptionBundle.class,
                        SOAPExceptionBundle.BINDER_NOT_FOUND,
                        "",
                        new Object[]{messageContext.getSoapAction()});
                AxisFault af;
                af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(),
                                se.getLocalizedMessage(),
                                null);
                messageContext.setFailureReason(af);
                throw af;
            }
            if (operation == null) {
                ServiceException se;
                se = new ServiceException(SOAPExceptionBundle.class,
                        SOAPExceptionBundle.OPERATION_NOT_FOUND,
                        "",
                        new Object[]{messageContext.getSoapAction()});
                AxisFault af;
                af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(),
                                se.getLocalizedMessage(),
                                null);
                messageContext.setFailureReason(af);
                throw af;
            }
        }

        if (endpoint != null && operation != null) {
            AxisBindingOperation axisBindingOperation = null;
            // Looks for the binding operation matching the identified operation's name, first as a
            // qualified name and then by local name.
            axisBindingOperation = findBindingOperation(wsd,
                                                        endpoint,
                                                        operation.getOperationName());
            // When no binding operation matches by name, the binding's first child is used. This
            // relies on the binding having at least one operation, since next() is called without
            // hasNext().
            if (axisBindingOperation == null) {
                Iterator<?> axisBindingOperationIterator = endpoint.getBinding().getChildren();
                axisBindingOperation = (AxisBindingOperation)axisBindingOperationIterator.next();
            }
            if (axisBindingOperation != null) {
                return axisBindingOperation.getAxisOperation();
            }
        }

        // Reached when no endpoint or operation was resolved. Only the Dispatch phase turns this
        // into a fault naming the target address and action; other phases return null.
        if (isDispatchPhase) {
            ServiceException se;
            se = new ServiceException(SOAPExceptionBundle.class,
                    SOAPExceptionBundle.BINDING_OPERATION_NOT_FOUND,
                    "",
                    new Object[]{messageContext.getTo().getAddress(), messageContext.getSoapAction()});
            AxisFault af;
            af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(),
                            se.getLocalizedMessage(),
                            null);
            messageContext.setFailureReason(af);
            throw af;

        }
        return null;
    }


    /**
     * Finds the Service addressed by the passed in MessageContext.
     * @param messageContext  the messageContext being dispatched
     * @throws AxisFault  error
     */
    public static AxisService findService(MessageContext messageContext)
        throws AxisFault {
        AxisService service = null;
        // Without a To address there is nothing to map to a descriptor, so the lookup is skipped
        // and the fault below is raised with a null address.
        boolean lookupService = true;
        if (messageContext.getTo() == null) {
            lookupService = false;
        }

        if (lookupService) {
            ConfigurationContext configurationContext = messageContext.getConfigurationContext();
            WSDServiceName wsdServiceName;
            // Derives both the descriptor's namespace name and the Axis service's NCName from the
            // target address, relative to the configured service context path.
            wsdServiceName = WSDServiceName.createWSDServiceName(messageContext.getTo().getAddress(),
                                                                 configurationContext.getServiceContextPath());
            NSWSDescriptor wsd;
            wsd = Namespace.getWebServiceDescriptor(wsdServiceName.getWsdNSName());
            // An address that names no descriptor yields null rather than a fault, unlike a
            // descriptor whose Axis service is not registered.
            if (wsd == null) {
                return null;
            }
            // findOperation and initializeContextWithBinderAndOperation read these two properties,
            // so they must be set before either runs.
            messageContext.setProperty("$IS.WSD", wsd);
            messageContext.setProperty("$IS.WSD.SERVICE.NAME", wsdServiceName);
            //
            // The WS Addressing version needs to be the same everywhere, so set it here.
            messageContext.setProperty("WSAddressingVersion",
                                       "http://www.w3.org/2005/08/addressing");
            AxisConfiguration registry = configurationContext.getAxisConfiguration();
            service = registry.getService(wsdServiceName.getNCName());
        }

        if (service == null) {
            ServiceException se;
            se = new ServiceException(SOAPExceptionBundle.class,
                    SOAPExceptionBundle.ENDPOINT_SERVICE_NOT_FOUND,
                    "",
                    new Object[]{messageContext.getTo() == null ? null : messageContext.getTo().getAddress()});
            AxisFault af;
            af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(),
                            se.getLocalizedMessage(),
                            null);
            messageContext.setFailureReason(af);
            throw af;
        }
        return service;
    }


    /**
     * Matches first on the exact qualified name in the descriptor's target namespace, then on the
     * first binding operation whose local name equals operationName in any namespace, and returns
     * null if neither matches. For example, getQuote with target namespace urn:a finds
     * {urn:a}getQuote, or failing that {urn:b}getQuote.
     */
    private static AxisBindingOperation findBindingOperation(
                       NSWSDescriptor wsd, AxisEndpoint endpoint, String operationName) {
        AxisBindingOperation axisBindingOperation = null;
        QName opQName;
        opQName = new QName(wsd.getTargetNamespace(), operationName);
        axisBindingOperation = (AxisBindingOperation)endpoint.getBinding().getChild(opQName);

        if (axisBindingOperation == null) {
            Iterator<?> axisBindingOperationIterator = endpoint.getBinding().getChildren();
            // Stop at the first binding operation whose local name matches
            while (axisBindingOperation == null && axisBindingOperationIterator.hasNext()) {
                axisBindingOperation = (AxisBindingOperation)axisBindingOperationIterator.next();
                if (!(axisBindingOperation.getName().getLocalPart().equals(operationName))) {
                    axisBindingOperation = null;
                }
            }
        }
        return axisBindingOperation;
    }


    /**
     * Caches the binder, its endpoint and the identified operation on the message context for
     * findOperation. The binder is looked up with every lookup flag set, and later phases reuse it
     * through $IS.BINDER.
     */
    private static void initializeContextWithBinderAndOperation(MessageContext messageContext,
                                                                AxisService axisService,
                                                                boolean isTransportPhase,
                                                                boolean isAddressingPhase,
                                                                boolean isDispatchPhase)
        throws AxisFault {

        WSDServiceName wsdServiceName;

        wsdServiceName = (WSDServiceName)messageContext.getProperty("$IS.WSD.SERVICE.NAME");
        NSWSDescriptor wsd;
        wsd = (NSWSDescriptor)messageContext.getProperty("$IS.WSD");

        String action = messageContext.getSoapAction();
        // Held in a final local so the anonymous lookup info classes below can read the operation
        // element from the body only when asked.
        final SOAPEnvelope envelope = messageContext.getEnvelope();
        WSBinder binder = null;
        binder = (WSBinder)messageContext.getProperty("$IS.BINDER");
        if (binder == null) {
            BinderLookupInfo infoForBinder;
            infoForBinder = new BinderLookupInfo(wsdServiceName,
                                        action,
                                        WSStackUtils.getSOAPProtocol(messageContext.getEnvelope()),
                                        true,
                                        true,
                                        true) {
                    public QName getFirstElementName() {
                        return findOperationNameFromMsg(envelope);
                    }
                };
            binder = wsd.findBinder(infoForBinder);
            if (binder != null) {
                messageContext.setProperty("$IS.BINDER",
                                           binder);
                AxisEndpoint endpoint;
                // Prefers the endpoint named after the binder's port, falling back to the
                // service's default endpoint when no endpoint has that name.
                endpoint = axisService.getEndpoint(binder.getPortName());
                if (endpoint == null) {
                    endpoint = axisService.getEndpoint(axisService.getEndpointName());
                }
                messageContext.setProperty("endpoint",
                                           endpoint);
            }
        }

        boolean isAddressingEngaged;
        isAddressingEngaged = messageContext.isEngaged("addressing");

        // A missing action in the transport phase with addressing engaged is left for addressing
        // to supply, so the operation is neither identified nor overwritten now. In every other
        // case the lookup proceeds with an empty action.
        if (action == null) {
            if (isTransportPhase && isAddressingEngaged) {
                // This was in transport, maybe WS Addressing can handle it later
                return;
            }

            // Otherwise treat a missing action as empty
            action = ""; //$NON-NLS-1$
        }

        WSOperation operation = null;
        String soapProtocol;
        soapProtocol = WSStackUtils.getSOAPProtocol(messageContext.getEnvelope());

        boolean useTransportOrAddressing;
        useTransportOrAddressing = isTransportPhase || isAddressingPhase;
        boolean useDispatchRules;
        // Dispatch rules apply in the phase expected to settle the request: transport when
        // addressing is not engaged, addressing when it is, and Dispatch always. For example, the
        // transport phase with addressing engaged gives useTransportOrAddressing true but
        // useDispatchRules false.
        useDispatchRules = (isTransportPhase && !isAddressingEngaged) ||
                           (isAddressingPhase && isAddressingEngaged) ||
                           isDispatchPhase;
        BinderLookupInfo infoForOperation = new BinderLookupInfo(wsdServiceName,
                                                                 action,
                                                                 soapProtocol,
                                                                 isTransportPhase,
                                                                 useTransportOrAddressing,
                                                                 useDispatchRules) {
                public QName getFirstElementName() {
                    return WMDispatcherUtil.findOperationNameFromMsg(envelope);
                }
            };

        // Without a binder the operation stays null, and that null is still stored, so an
        // operation from an earlier phase is not reused.
        if (binder != null) {
            operation = binder.identify(infoForOperation); // Run dispatching here
        }
        messageContext.setProperty("$IS.OPERATION",
                                   operation);

    }


    /**
     * Returns the operation QName that is contained in a SOAP body.  Since
     * Axis2 represents elements as OMElements, it is fairly
     * easy to get this operation name.
     * @param env  the soap envelope
     * @return javax.xml.namespace.QName  The name of the operation, if available.
     */
    static javax.xml.namespace.QName findOperationNameFromMsg(org.apache.axiom.soap.SOAPEnvelope env) {
        if (env == null) {
            return null;
        }
        QName retval = null;

        org.apache.axiom.soap.SOAPBody body = env.getBody();
        if (body != null) {
            Iterator<?> bodyElements = body.getChildElements();
            // The loop stops at the first chosen element. A null envelope or body, or an empty
            // body, leaves the result null.
            while (bodyElements.hasNext() && retval == null) {
                org.apache.axiom.om.OMElement bodyElement = (org.apache.axiom.om.OMElement)bodyElements.next();

                // If RPC/Enc, then look for the root marker to get the operation
                String rootValue = bodyElement.getAttributeValue(ROOT_QNAME);
                // Picks the first body element whose soapenc:root is 1 or true (any case),
                // otherwise the last element. For example, children A with root=0 and then B give
                // B; A with root=true and then B give A; a single child is always chosen.
                if ((rootValue != null && (rootValue.equals("1") ||
                                           rootValue.equalsIgnoreCase("true"))) || !bodyElements.hasNext()) {
                    retval = bodyElement.getQName();
                }
            }
        }
        return retval;
    }
}
