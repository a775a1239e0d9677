/*
 * Turns incoming SOAP-over-JMS messages into Axis2 message contexts, checks their SOAPJMS_ header
 * properties and hands them to the Axis2 engine. processMessage drives the flow:
 * createMessageContext builds the context and reply routing, populateMessageContext parses the
 * body and sets target and action, validate checks the headers, then AxisEngine.receive runs the
 * service. Any AxisFault from these steps becomes a SOAP fault sent back through sendFault, unless
 * the operation is one-way. One shared instance is created by init and read by getInstance, so
 * init must run before any message is processed.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.util.JournalLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.InOnlyAxisOperation;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.jms.JMSUtils;
import org.apache.axis2.util.MessageContextBuilder;

public class JMSMessageConsumer
{
    public static final QName CLIENT_FAULT_CODE = new QName("", "Client", "soapenv");
    public static final QName SERVER_FAULT_CODE = new QName("", "Client", "soapenv");
    /**
     * Shared factory used only to build the soapjms namespace constant below.
     */
    private static final OMFactory defaultFactory = OMAbstractFactory.getOMFactory();
    public static final OMNamespace SOAPJMS_NAMESPACE = defaultFactory.createOMNamespace("http://www.w3.org/2010/soapjms/", "soapjms");
    
    private static final String CONTENT_ACTION = "action=";
    /**
     * Equals 7, the number of characters skipped past "action=" when findContentAction extracts
     * the value.
     */
    private static final int CONTENT_ACTION_LENGTH = CONTENT_ACTION.length();
    
    /**
     * Set once by the constructor; every message context and both jms transport descriptions come
     * from it.
     */
    private ConfigurationContext _axisConf = null;

    private static JMSMessageConsumer _singleton;

    private JMSMessageConsumer(ConfigurationContext axisConf, TransportInDescription transprtIn)
    {
        _axisConf = axisConf;
    }
    
    /**
     * Synchronized so two concurrent first calls cannot create two instances; only the first
     * call's arguments take effect and later calls are ignored.
     */
    public synchronized static void init(ConfigurationContext axisConf, TransportInDescription transprtIn)
    {
        if(_singleton == null) {
            _singleton = new JMSMessageConsumer(axisConf, transprtIn);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static JMSMessageConsumer getInstance()
    {
        return _singleton;
    }
    
    /**
     * Process the Message received
     * 
     * @param message the received message
     * @param trigger the JMS trigger that received the message
     * @throws Exception 
     */
    public void processMessage(Message message, JMSTrigger trigger) throws Exception
    {
        if (message == null) {
            return;
        }
        
        // Context creation runs outside the try below, so a JMSException wrapped as an AxisFault
        // here propagates to the caller rather than becoming a SOAP fault.
        MessageContext msgCtx = createMessageContext(message, trigger);
        boolean isFault=false;
        try {
            // Parsing runs before validation because validate's SOAP 1.1 and 1.2 branches read the
            // envelope version, which populateMessageContext sets.
            populateMessageContext(msgCtx, message);
            validate(msgCtx, message);
        } catch (AxisFault e) {
            isFault = true;
            // A fault is returned unless the operation is plain in-only; a robust-in-only
            // operation still gets one. If no operation was resolved, the instanceof test is
            // false, so the fault is sent as well.
            if((!(msgCtx.getAxisOperation() instanceof InOnlyAxisOperation)) || 
                    "http://www.w3.org/ns/wsdl/robust-in-only".equals(msgCtx.getAxisOperation().getMessageExchangePattern())) {
                sendFault(msgCtx, e);
            }
        }

        if (!isFault) {
            try {
                // Skipped when validation already produced a fault, so an invalid message never
                // reaches the service.
                AxisEngine.receive(msgCtx);
            } catch (AxisFault e) {
                AxisOperation ao = msgCtx.getAxisOperation();
                // A missing operation means no exchange pattern is known, so the fault is always
                // returned in that case.
                if (ao == null) {
                    sendFault(msgCtx, e);
                } else {
                    String mep = ao.getMessageExchangePattern();
                    if((!(ao instanceof InOnlyAxisOperation)) || "http://www.w3.org/ns/wsdl/robust-in-only".equals(mep)) {
                        sendFault(msgCtx, e);
                    }
                }
            }
        }
        
        // rethrow the original exception recorded on the operation context, if any
        OperationContext oc = msgCtx.getOperationContext();
        if(oc != null) {
            // The service layer can record an original exception under this key; rethrowing it
            // lets the caller see the service failure even after a SOAP fault has been sent.
            Object originalException = oc.getProperty("$IS.ORIGINAL.EXCEPTION");
            if(originalException != null && originalException instanceof Exception) {
                throw (Exception)originalException;
            }
        }
    }

    /**
     * Builds a fault context from the request and copies the four $IS properties so the outbound
     * fault path has the same service, descriptor, binder and operation information as the
     * request.
     */
    private void sendFault(MessageContext msgCtx, AxisFault e) throws AxisFault
    {
        MessageContext faultContext = MessageContextBuilder.createFaultMessageContext(msgCtx, e);
        faultContext.setProperty("$IS.WSD.SERVICE.NAME", msgCtx.getProperty("$IS.WSD.SERVICE.NAME"));
        faultContext.setProperty("$IS.WSD", msgCtx.getProperty("$IS.WSD"));
        faultContext.setProperty("$IS.BINDER", msgCtx.getProperty("$IS.BINDER"));
        faultContext.setProperty("$IS.OPERATION", msgCtx.getProperty("$IS.OPERATION"));

        AxisEngine.sendFault(faultContext);
    }

    /**
     * SOAP 1.1 has no fault subcodes, so there the subcode travels as a child element of a fault
     * detail stored on the request context under "Detail". In SOAP 1.2 the fault code is Sender
     * and the subcode is attached as a subcode list. A null or empty subCode yields only the
     * top-level code.
     */
    private AxisFault createAxisFaultForSender(MessageContext msgCtx, String subCode, String reason)
    {
        AxisFault fault;

        if (msgCtx.isSOAP11()) {
            // create a SOAP 1.1 detail entry carrying the soapjms fault subcode
            SOAPFactory soapFactory = OMAbstractFactory.getSOAP11Factory();
            OMNamespace ns = soapFactory.getNamespace();
            fault = new AxisFault(reason);
            // The fault code uses the SOAP 1.1 envelope namespace and prefix from the factory,
            // with the local name Client.
            fault.setFaultCode(new QName(ns.getNamespaceURI(), "Client", ns.getPrefix()));

            if (subCode != null && subCode.length() > 0) {
                SOAPFaultDetail soapFaultDetail = soapFactory.createSOAPFaultDetail();
                QName qName = new QName("http://www.w3.org/2010/soapjms/", subCode, "soapjms");
                // Passing soapFaultDetail as parent attaches the new subcode element inside the
                // detail.
                soapFactory.createOMElement(qName, soapFaultDetail);
                msgCtx.setProperty("Detail", soapFaultDetail);
            }
        }
        else {
            // create a SOAP 1.2 fault with the soapjms subcode
            SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();
            OMNamespace ns = soapFactory.getNamespace();
            fault = new AxisFault(reason);
            // SOAP 1.2 names the client-side fault code Sender instead of Client.
            fault.setFaultCode(new QName(ns.getNamespaceURI(), "Sender", ns.getPrefix()));
            soapFactory.createSOAPFaultCode();

            if (subCode != null && subCode.length() > 0) {
                List<QName> list = new ArrayList<QName>();
                list.add(new QName("http://www.w3.org/2010/soapjms/", subCode, "soapjms"));
                fault.setFaultSubCodes(list);
            }
        }

        return fault;
    }

    /**
     * Validate the SOAP/JMS header properties of the message <br>
     * SOAPJMS_requestURI <br>
     * SOAPJMS_bindingVersion <br>
     * SOAPJMS_soapAction <br>
     * SOAPJMS_targetService <br>
     * SOAPJMS_contentType <br>
     * <br>
     * soapjms:unsupportedLookupVariant: When the lookup variant of the requestURI is not jndi,
     * queue or topic. <br>
     * soapjms:targetServiceNotAllowedInRequestURI: When the query portion of the requestURI
     * contains a targetService parameter. <br>
     * soapjms:unrecognizedBindingVersion: When the value of the SOAPJMS_bindingVersion header property
     * is not "1.0". <br>
     * soapjms:malformedRequestURI: When value of the SOAPJMS_requestURI header property is present
     * but not syntactically correct or the lookup variant or destination name is absent. <br>
     * soapjms:mismatchedSoapAction: When the SOAPJMS_soapAction header property and the action
     * parameter of the content type header property do not match (SOAP 1.2 only).<br>
     * soapjms:missingRequestURI: When the SOAPJMS_requestURI header property is absent or empty.
     * <br>
     * soapjms:missingContentType: When the SOAPJMS_contentType header property is absent or empty.
     * <br>
     * soapjms:missingTargetService: When the SOAPJMS_targetService header property is absent or
     * empty. <br>
     * soapjms:unsupportedMessageFormat: When the JMS message is neither a BytesMessage nor a
     * TextMessage. <br>
     * 
     * @param msgCtx the Axis2 MessageContext.
     * @param message the JMS message.
     * @throws AxisFault when a Sender fault is encountered to send back to sender. All soapjms:
     *             faultcodes listed above are for client side.
     */
    private void validate(MessageContext msgCtx, Message message) throws AxisFault
    {
        // All five properties are read up front so that a single provider error becomes one
        // provider fault before any client check runs.
        String requestURI;
        String bindingVersion;
        String soapAction;
        String targetService;
        String contentType;

        try {
            requestURI = message.getStringProperty("SOAPJMS_requestURI");
            bindingVersion = message.getStringProperty("SOAPJMS_bindingVersion");
            soapAction = message.getStringProperty("SOAPJMS_soapAction");
            targetService = message.getStringProperty("SOAPJMS_targetService");
            contentType = message.getStringProperty("SOAPJMS_contentType");
        } catch (JMSException jmse) {
            throw createProviderFault("JMS provider internal error: Unable to access JMS header values.");
        }

        // CHECK missingRequestURI
        if (requestURI == null || requestURI.length() < 1) {
            // The checks run in a fixed order and the first failure wins, so a message with
            // several problems reports only the earliest one.
            throw createAxisFaultForSender(msgCtx, "missingRequestURI", "Client Error");
        }

        // CHECK malformedRequestURI
        String lookupVariant = null;
        String destinationName = null;
        int targetServicePos = -1;
        if (requestURI.startsWith("jms:")) {
            // Searches from index 4 so the colon after "jms" is skipped. For example,
            // "jms:queue:orders?priority=1" gives pos1 = 9, lookup variant "queue" and destination
            // "orders", which ends at the "?".
            int pos1 = requestURI.indexOf(":", 4);
            if (pos1 > -1) {
                int pos2 = requestURI.indexOf("?");
                if (pos2 == -1) {
                    lookupVariant = requestURI.substring(4, pos1);
                    destinationName = requestURI.substring(pos1 + 1);
                }
                else {
                    lookupVariant = requestURI.substring(4, pos1);
                    destinationName = requestURI.substring(pos1 + 1, pos2);
                    // Any occurrence of "targetService" after the "?" counts, so the query
                    // "?targetService=x" is rejected further down.
                    targetServicePos = requestURI.indexOf("targetService", pos2 + 1);
                }
            }
        }

        // This also catches a URI that does not start with "jms:" or that has no second colon,
        // since both leave lookupVariant null.
        if (lookupVariant == null || lookupVariant.length() < 1 || destinationName == null || destinationName.length() < 1) {
            throw createAxisFaultForSender(msgCtx, "malformedRequestURI", "Client Error");
        }

        // CHECK unsupportedLookupVariant
        if (!lookupVariant.equalsIgnoreCase("jndi") && !lookupVariant.equalsIgnoreCase("queue") && !lookupVariant.equalsIgnoreCase("topic")) {
            throw createAxisFaultForSender(msgCtx, "unsupportedLookupVariant", "Client Error");
        }

        // CHECK targetServiceNotAllowedInRequestURI
        if (targetServicePos > -1) {
            throw createAxisFaultForSender(msgCtx, "targetServiceNotAllowedInRequestURI", "Client Error");
        }

        // CHECK unrecognizedBindingVersion
        if (bindingVersion == null || !bindingVersion.equals("1.0")) {
            throw createAxisFaultForSender(msgCtx, "unrecognizedBindingVersion", "Client Error");
        }

        // CHECK missingTargetService
        if (targetService == null || targetService.length() < 1) {
            throw createAxisFaultForSender(msgCtx, "missingTargetService", "Client Error");
        }

        // CHECK missingContentType
        if (contentType == null || contentType.length() < 1) {
            throw createAxisFaultForSender(msgCtx, "missingContentType", "Client Error");
        }

        // CHECK mismatchedSoapAction
        if (!msgCtx.isSOAP11()) {
            // Runs only for SOAP 1.2, where the action can appear as a content-type parameter. A
            // content type without an action parameter skips the check.
            String contentAction = findContentAction(contentType);
            // Compared case-insensitively, which matches findContentAction lowercasing its result;
            // a null soapAction with a non-empty content action counts as a mismatch.
            if (contentAction != null && contentAction.length() > 0 && !contentAction.equalsIgnoreCase(soapAction)) {
                throw createAxisFaultForSender(msgCtx, "mismatchedSoapAction", "Client Error");
            }
        }

        // CHECK unsupportedMessageFormat
        if (!(message instanceof BytesMessage) && !(message instanceof TextMessage)) {
            // Checked last, although populateMessageContext has already read the body by this
            // point.
            throw createAxisFaultForSender(msgCtx, "unsupportedMessageFormat", "Client Error");
        }
    }

    /**
     * Returns the action parameter lowercased, with quotes stripped and whitespace trimmed, or
     * null if the content type has none. Example: 'application/soap+xml; action="urn:Buy";
     * charset=utf-8' becomes '"urn:buy"' between "action=" and the next ";", then urn:buy.
     */
    private String findContentAction(String contentType)
    {
        String action = null;

        contentType = contentType.toLowerCase();
        int actionStartPos = contentType.indexOf(CONTENT_ACTION);
        if (actionStartPos > -1) {
            // The search starts at the parameter itself, so a ";" earlier in the header does not
            // end the value; without a later ";" the value runs to the end of the string.
            int actionEndPos = contentType.indexOf(";", actionStartPos);
            if (actionEndPos > -1) {
                action = contentType.substring(actionStartPos + CONTENT_ACTION_LENGTH, actionEndPos);
            }
            else {
                action = contentType.substring(actionStartPos + CONTENT_ACTION_LENGTH);
            }

            action = action.replace("\"", "");
            action = action.trim();
        }

        return action;
    }
    
    private AxisFault createProviderFault(String detailMessage)
    {
        // Used only when the JMS provider fails to return header values, so it is kept separate
        // from the soapjms subcode faults.
        AxisFault fault = new AxisFault(detailMessage, SERVER_FAULT_CODE);
        return fault;
    }
    
    private MessageContext createMessageContext(Message message, JMSTrigger trigger) throws AxisFault
    {
        try {
            MessageContext msgContext = _axisConf.createMessageContext();
            
            msgContext.setIncomingTransportName("jms");
            // Both inbound and outbound use the "jms" transport, so replies and faults go back
            // over JMS.
            msgContext.setTransportIn(_axisConf.getAxisConfiguration().getTransportIn("jms"));
            msgContext.setTransportOut(_axisConf.getAxisConfiguration().getTransportOut("jms"));
            msgContext.setServerSide(true);
            msgContext.setMessageID(message.getJMSMessageID());

            String requestURI = message.getStringProperty("SOAPJMS_requestURI");
             
            // Reply routing comes from the invocation state current when the message is processed,
            // not from the message headers.
            JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            ReplyContext replyContext = jmsState.getReplyContext();
            if(replyContext != null) {
                String replyToCorrelationID = null;
                try { 
                    replyToCorrelationID = message.getJMSCorrelationID();
                    // Falls back to the request's message ID when the sender set no correlation
                    // ID, so the reply can still be matched to the request.
                    if(replyToCorrelationID == null || replyToCorrelationID.length() < 1) {
                        replyToCorrelationID = message.getJMSMessageID();
                    }
                } catch(JMSException e) {
                    // ignore, the correlation ID stays unset
                }
                JMSTransportSenderInfo info = new JMSTransportSenderInfo(
                          replyContext.getConnectionAlias().getName(),
                          replyToCorrelationID,
                          replyContext.getDestination(),
                          requestURI,
                          trigger);

                if(message instanceof TextMessage) {
                    // A text request gets a text reply; otherwise the reply format is left at the
                    // sender info's default.
                    info.setReplyAsText(true);
                }

                // Without a reply context this property is never set, so there is no out-transport
                // information for a response.
                msgContext.setProperty("OutTransportInfo", info);
            }
            
            return msgContext;
        } catch (JMSException e) {
            throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.CONSUMER_FAILED_TO_CREATE_CONTEXT, e.toString());
        }
    }
    
    /**
     * create actual SOAP envelope
     * @param msgContext
     * @param message
     * @throws AxisFault
     */
    private void populateMessageContext(MessageContext msgContext, Message message) throws AxisFault
    {
        try {
            // Resetting rewinds the body to its start in case it was read earlier. A reset failure
            // is only logged and reading continues.
            if(message instanceof BytesMessage) {
                try  {
                    ((BytesMessage)message).reset();
                }
                catch (JMSException jmse) {
                    // log and continue reading the message
                    JournalLogger.logError(998, 134, "Exception occurred while resetting the byte message: " + jmse);
                }
            }

            InputStream in = JMSUtils.getInputStream(message);
            
            // The raw SOAPJMS_contentType value picks the SOAP builder; it is read before
            // validation, so it may still be null or empty here.
            String contentType = message.getStringProperty("SOAPJMS_contentType");
            msgContext.setProperty("ContentType", contentType);
            
            SOAPEnvelope envelope = TransportUtils.createSOAPMessage(msgContext, in, contentType);
            msgContext.setEnvelope(envelope);
            
            String targetService = message.getStringProperty("SOAPJMS_targetService");
            if(targetService != null) {
                // map the target service onto the /ws/ endpoint path
                if(!targetService.startsWith("soapjms/") && 
                        !targetService.startsWith("/ws/")) {
                    if(targetService.startsWith("/")) {
                        targetService = "/ws" + targetService;
                    }
                    else {
                        targetService = "/ws/" + targetService;
                    }
                }
                
                // Reuses an existing To reference if parsing already set one, replacing only its
                // address.
                EndpointReference epr = msgContext.getTo();
                if(epr != null) {
                    epr.setAddress(targetService);
                }
                else {
                    msgContext.setTo(new EndpointReference(targetService));
                }
            }
            
            String soapAction = message.getStringProperty("SOAPJMS_soapAction");
            // The action is set only when present, so a null header leaves any action already
            // taken from the envelope in place.
            if(soapAction != null) {
                msgContext.setSoapAction(soapAction);
            }
        }
        catch (JMSException e) {
            // Every parsing and provider failure is converted to an AxisFault so that
            // processMessage handles it like a validation fault.
            throw AxisFault.makeFault(e);
        }
        catch (XMLStreamException e) {
            throw AxisFault.makeFault(e);
        }
        catch (OMException e) {
            throw AxisFault.makeFault(e);
        }
        catch (FactoryConfigurationError e) {
            throw AxisFault.makeFault(e);
        }
    }
}
