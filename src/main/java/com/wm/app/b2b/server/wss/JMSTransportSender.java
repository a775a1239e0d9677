/*
 * Sends outgoing SOAP messages over JMS for the Axis2 engine, both client requests and server-side
 * replies. invoke first resolves the destination settings (findJMSTransportInfo) and collects the
 * user-supplied headers (TransportHeader). It then opens a DirectProducer and builds an
 * IDataMessage with a SOAP body plus SOAPJMS properties. Depending on the message exchange pattern
 * it either sends one-way or goes through sendRequestReply. Outcomes are written back onto the
 * MessageContext as a TRANSPORT_HEADERS map, HTTP-style status code and message properties, and a
 * TRANSPORT_IN stream holding the reply. The producer is closed in a finally block whichever path
 * runs.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.consumer.JMSProtocolInfoIf;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.producer.DirectProducer;
import com.wm.app.b2b.server.jms.producer.DirectProducerJNDIImpl;
import com.wm.app.b2b.server.jms.producer.DirectProducerNativeImpl;
import com.wm.app.b2b.server.jms.producer.DirectProducerReplyImpl;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.Config;
import com.wm.util.LocalizedExceptionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.transport.http.SOAPMessageFormatter;
import org.apache.axis2.transport.jms.JMSUtils;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.httpclient.Header;

public class JMSTransportSender extends AbstractHandler implements
		TransportSender {

	/**
	 * Default JMS message type from server config; createMessage sends a text body only when this
	 * value, or a jms.messageType runtime header, equals "TextMessage", and a bytes body
	 * otherwise.
	 */
	private static final String DEFAULT_MESSAGE_TYPE = Config
													.getProperty("watt.server.soapjms.defaultMessageType");

	/**
	 * Configured default for console tracing; TransportHeader copies it into _debug unless a
	 * jms.debug runtime header says true or false.
	 */
	private static boolean DEBUG = Config.getBooleanProperty(false,
			"watt.server.soapjms.transportSender.enableDebugging");
	/**
	 * Debug switch set while building TransportHeader in invoke and read later by sendRequestReply
	 * to print the request and reply to standard output.
	 */
	private boolean _debug;

	/**
	 * Internal status codes passed to populateTransportInfoStatus; the values above 9000 are not
	 * stored as they are but mapped to 400 or 900 there.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_OK_200 = 200; // OK
	private static final int STATUS_OK_202 = 202;
	/**
	 * Used when a send left no JMS message ID, which this class reports as "Message written to
	 * Client Side Queue".
	 */
	private static final int STATUS_WRITTEN_TO_CSQ = 300;
	private static final int STATUS_TIMEOUT = 408; // Request Timeout
	private static final int STATUS_ERROR = 500; // SOAP Fault
	private static final int STATUS_ERROR_PRE_REQUEST = 9001; // pre-request processing
	private static final int STATUS_ERROR_REQUEST = 9002; // sending SOAP request
	private static final int STATUS_ERROR_REQUEST_RTE = 9003;// sending SOAP request, resource unavailable
    private static final int STATUS_ERROR_RESPONSE = 9004;// response processing

	/**
	 * Entry point as the transport-out handler; returns CONTINUE whenever no fault is thrown,
	 * including the case where nothing is sent.
	 */
	public InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {

		// Marks the context as carrying a JMS response when running on the server side.
		if (msgContext.isServerSide()) {
			msgContext.setProperty("sendingJMSResponse", "true");
		}
		JMSTransportSenderInfo transportInfo = findJMSTransportInfo(msgContext);

		// On the server, a fault caused by an ISRuntimeException is not sent when the trigger's
		// redelivery failure action is 1; no producer is created on that path.
		if (msgContext.isServerSide() && isISRuntimeExceptionFault(msgContext)
				&& isSuppressISRuntimeExceptionFault(transportInfo)) {
			;
		} else {
			// Building the header maps before the producer means an invalid JMS header name faults
			// before any producer is opened.
			TransportHeader header = new TransportHeader(msgContext);
			// The producer is closed in the finally block below whichever branch runs, so it must
			// not be returned or cached.
			DirectProducer sender = createProducer(msgContext, transportInfo);
			OMOutputFormat format = createOutputFormat(msgContext);
			msgContext.setDoingMTOM(HTTPTransportUtils
					.doWriteMTOM(msgContext));
			msgContext.setDoingSwA(HTTPTransportUtils.doWriteSwA(msgContext));
			format.setSOAP11(msgContext.isSOAP11());
			format.setDoOptimize(msgContext.isDoingMTOM());
			format.setDoingSWA(msgContext.isDoingSwA());
			format.setCharSetEncoding(HTTPTransportUtils
					.getCharSetEncoding(msgContext));

			// The MEP falls back to out-only when the operation has none, which routes to a plain
			// one-way send.
			String mepType = findMEPType(msgContext);

			try {
				// create SOAPJMS header and serialize
				// write request
				IDataMessage message = createMessage(sender, msgContext,
						format, transportInfo, header);
				// Out-in and robust-out-only expect something back and go through
				// sendRequestReply; every other pattern is sent one-way.
				boolean twoWay = ("http://www.w3.org/ns/wsdl/out-in"
						.equals(mepType))
						|| ("http://www.w3.org/ns/wsdl/robust-out-only"
								.equals(mepType));
				if (!twoWay) {
					send(sender, message, msgContext, transportInfo);
				} else {
					// A jms.async runtime header of true means send without waiting, and
					// robust-out-only never waits either. Example: out-in with async false uses
					// the configured wait time; robust-out-only gives -1, so sendRequestReply
					// returns an empty envelope at once.
					boolean async = header.getRuntimeBoolean(false, "jms.async");
					long waitTime = async ? -1L
							: (("http://www.w3.org/ns/wsdl/robust-out-only"
									.equals(mepType)) ? -1L : transportInfo
									.getWaitTimeAsLong());
					InputStream response = sendRequestReply(sender, message,
							msgContext, transportInfo, waitTime);
					// The engine reads the reply envelope from TRANSPORT_IN; when there is no
					// stream the property is left as it was.
					if (response != null) {
						msgContext.setProperty("TRANSPORT_IN", response);
					}
				}
			} finally {
				// A failure to close is wrapped by AxisFaultBuilder but not rethrown, so the
				// outcome of the send decides what invoke does.
				try {
					sender.close();
				} catch (Exception e) {
					AxisFaultBuilder
							.makeFault(
									e,
									WebServiceStackExceptionBundle.ERROR_CLOSING_JMS_PRODUCER);
				}
			}
		}

		return InvocationResponse.CONTINUE;
	}

	/**
	 * One-way send. For server-side replies nothing is recorded on the context; for requests the
	 * request headers and a status are stored on success and on each failure, then failures become
	 * AxisFaults using the reply or request bundle key.
	 */
	private void send(DirectProducer sender, IDataMessage imessage,
			MessageContext msgContext, JMSTransportSenderInfo transportInfo)
			throws AxisFault {
		try {
			sender.send(imessage);
			// Example: a message ID present after sending gives 202; an absent ID gives 300.
			if (!transportInfo.isReply()) {
				int s = wasInOnlyMessageSent(imessage) ? STATUS_OK_202
						: STATUS_WRITTEN_TO_CSQ;
				populateTransportInfoHeaders(imessage, null, msgContext);
				populateTransportInfoStatus(msgContext, s);
			}
		} catch (ResourceUnavailableException e) {
			String bundleKey;
			if (transportInfo.isReply()) {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
			} else {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
				populateTransportInfoHeaders(imessage, null, msgContext);
				populateTransportInfoStatus(msgContext,
						STATUS_ERROR_REQUEST_RTE);
			}
			ISRuntimeException rte = new ISRuntimeException();
			rte.setWrappedException(e);
			AxisFault af = AxisFaultBuilder.makeFault(rte, bundleKey, e
					.getMessage());
			throw af;
		} catch (JMSSubsystemException e) {
			// A reply to a temporary destination that has become invalid is dropped without a
			// fault, since there is no destination left to reply to.
			if (transportInfo.isReply() && transportInfo.isTempDestination()
					&& e.getCause() != null
					&& (e.getCause() instanceof InvalidDestinationException)) {
				return;
			} else {
				String bundleKey;
				if (transportInfo.isReply()) {
					bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
				} else {
					bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
					populateTransportInfoHeaders(imessage, null, msgContext);
					populateTransportInfoStatus(msgContext,
							STATUS_ERROR_REQUEST);
				}
				throw AxisFaultBuilder.makeFault(e, bundleKey, e.getMessage());
			}
		} catch (Throwable e) {
			String bundleKey;
			if (transportInfo.isReply()) {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS_REPLY;
			} else {
				bundleKey = WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS;
				populateTransportInfoHeaders(imessage, null, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
			}
			throw AxisFaultBuilder.makeFault(e, bundleKey, e.getMessage());
		}
	}

	/**
	 * Sends a request and, by waitTime, either returns at once with an empty SOAP envelope
	 * (negative) or blocks up to waitTime for a reply and returns its body. Headers and a status
	 * are recorded on every path, including timeouts and errors, before returning or throwing.
	 */
	private InputStream sendRequestReply(DirectProducer sender,
			IDataMessage imessage, MessageContext msgContext,
			JMSTransportSenderInfo transportInfo, long waitTime)
			throws AxisFault {

		if (_debug) {
			System.out.println("[JMS SEND (" + waitTime + ")] "
					+ imessage.toString());
		}

		int status = STATUS_UNKNOWN;
		InputStream reply = null;
		Message replyMessage = null;

		// With a negative wait no reply message is read; an empty envelope of the matching SOAP
		// version is returned so the engine has an envelope to read.
		if (waitTime < 0) {
			try {
				sender.sendAndWait(transportInfo.getReplyToDestinationName(),
						transportInfo.getReplyToDestinationTypeAsInt(),
						imessage, -1);
				reply = createEmptyReplyMessage(msgContext);

				// Example: message ID set gives 202; no ID with the client side queue in use gives
				// 300; otherwise 0, stored with an empty status message.
				if (imessage.getJMSMessageID() != null) {
					status = STATUS_OK_202;
				} else {
					status = (transportInfo.getUseCSQ()) ? STATUS_WRITTEN_TO_CSQ
							: STATUS_UNKNOWN;
				}
            } catch (Exception e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				throw AxisFaultBuilder
						.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_SEND_SOAPJMS,
								e.getMessage());
			}
		} else {
			// The timeout fault is kept in a local and thrown after the try block, because
			// AxisFault is an Exception and would otherwise be caught below and re-reported as a
			// request error.
			AxisFault fault = null;
			try {
				replyMessage = sender.sendAndWait(transportInfo
						.getReplyToDestinationName(), transportInfo
						.getReplyToDestinationTypeAsInt(), imessage, waitTime);

				if (replyMessage != null) {

					// A missing or unreadable SOAPJMS_isFault property counts as not a fault.
					String isFault = null;
					try {
						isFault = replyMessage
								.getStringProperty("SOAPJMS_isFault");
					} catch (JMSException jmse) {
						// ignore
					}
					// Example: "1" gives 500 "SOAP Fault"; anything else, null included, gives 200
					// "OK".
					status = ("1".equals(isFault)) ? STATUS_ERROR
							: STATUS_OK_200;

					reply = JMSUtils.getInputStream(replyMessage);

					// The reply's SOAPJMS_contentType is passed to ISTransportUtils with the
					// context, for reading the returned stream.
					String contentType = replyMessage
							.getStringProperty("SOAPJMS_contentType");
					ISTransportUtils.setContentTypeInfo(msgContext,
							contentType);

					if (_debug) {
						System.out.println("[JMS REPLY] " + replyMessage);
					}
				} else {
					// A null reply means the wait ran out: status 408, and the fault text shows
					// "unlimited" when waitTime is Long.MAX_VALUE, otherwise the number, such as
					// "30000".
					populateTransportInfoHeaders(imessage, replyMessage, msgContext);
					populateTransportInfoStatus(msgContext, STATUS_TIMEOUT);
					String logWaitTime = (waitTime == Long.MAX_VALUE) ? "unlimited"
							: String.valueOf(waitTime);
					fault = AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.RESPONSE_TIMEOUT,
							logWaitTime);
				}
			} catch (ResourceUnavailableException e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext,
						STATUS_ERROR_REQUEST_RTE);
				ISRuntimeException rte = new ISRuntimeException();
				rte.setWrappedException(e);
				throw AxisFaultBuilder.makeFault(rte, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY,
						e.getMessage());
			} catch (JMSSubsystemException e) {				
					// A send-and-wait refused because of the client side queue is reported as
					// 9001, stored as 900, instead of 9002, stored as 400.
					int s = STATUS_ERROR_REQUEST;
					LocalizedExceptionInfo info = e.getInfo();
					if(info != null){
						String key = info.getBundleKey();
						if(key != null && (key.equals(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ)
								 || key.equals(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ))){
							s = STATUS_ERROR_PRE_REQUEST;
						} 
					}
					populateTransportInfoHeaders(imessage, replyMessage, msgContext);
					populateTransportInfoStatus(msgContext,s);
				throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY,
						e.getMessage());
			} catch (Exception e) {
				populateTransportInfoHeaders(imessage, replyMessage, msgContext);
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY,
						e.getMessage());
			}
			if (fault != null) {
				throw fault;
			}
		}

		// On success both the request headers and the reply headers are recorded; reply headers
		// are empty when there was no reply message.
		populateTransportInfoHeaders(imessage, replyMessage, msgContext);
		populateTransportInfoStatus(msgContext, status);
		return reply;
	}

	/**
	 * Checks the header data after sending; a JMS message ID there is treated by callers as a
	 * completed send, and its absence leads to the client side queue status.
	 */
	private boolean wasInOnlyMessageSent(IDataMessage imessage) {
		IData headerData = imessage.getHeader();
		IDataCursor ic = headerData.getCursor();

		String jmsMessageID = IDataUtil.getString(ic, "JMSMessageID");

		return (jmsMessageID != null);
	}

	/**
	 * True only while a fault is being processed and the operation context holds an
	 * ISRuntimeException under $IS.ORIGINAL.EXCEPTION.
	 */
	private boolean isISRuntimeExceptionFault(MessageContext msgContext) {
		if (msgContext.isProcessingFault()) {
			OperationContext oc = msgContext.getOperationContext();
			if (oc != null) {
				Object e = oc
						.getProperty("$IS.ORIGINAL.EXCEPTION");
				if (e instanceof ISRuntimeException) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only a trigger whose redelivery failure action is 1 suppresses the fault; with no trigger
	 * the fault is always sent.
	 */
	private boolean isSuppressISRuntimeExceptionFault(
			JMSTransportSenderInfo transportInfo) {
		JMSTrigger trigger = transportInfo.getJMSTrigger();
		return (trigger != null && trigger.getRedeliveryFailureAction() == 1);
	}

	/**
	 * Serializes the factory's default envelope for the context's SOAP version as UTF-8 bytes.
	 */
	private InputStream createEmptyReplyMessage(MessageContext msgContext)
			throws IOException {
		SOAPFactory fac;
		if (msgContext.isSOAP11()) {
			fac = OMAbstractFactory.getSOAP11Factory();
		} else {
			fac = OMAbstractFactory.getSOAP12Factory();
		}

		SOAPEnvelope envelope = fac.getDefaultEnvelope();
		String msg = envelope.toString();
		return new ByteArrayInputStream(msg.getBytes("UTF-8"));
	}

	/**
	 * Stores the code and text under the HTTP status properties of the context. Example: 9002 is
	 * stored as 400 with "Error occurred while sending SOAP request"; 9001 as 900; an unlisted
	 * value such as 0 is stored as given with an empty message.
	 */
	private void populateTransportInfoStatus(MessageContext msgContext,
			int	status) {

		String statusMessage = "";

		// internal error codes are mapped to 400 / 900 before being stored
		switch (status) {
        
		case STATUS_OK_200 :
		case STATUS_OK_202 :
			statusMessage = "OK";
			break;
		case STATUS_WRITTEN_TO_CSQ:
			statusMessage = "Message written to Client Side Queue";
			break;
		case STATUS_TIMEOUT:
			statusMessage = "Timeout";
			break;
		case STATUS_ERROR:
			statusMessage = "SOAP Fault";
			break;
        case STATUS_ERROR_PRE_REQUEST:
            statusMessage = "Error occurred while preparing SOAP request";
            status = 900;
            break;
        case STATUS_ERROR_REQUEST:
			statusMessage = "Error occurred while sending SOAP request";
            status = 400;
			break;
        case STATUS_ERROR_REQUEST_RTE:
			statusMessage = "Error occurred while sending SOAP request: Resource unavailable";
            status = 400;
			break;
		case STATUS_ERROR_RESPONSE:
			statusMessage = "Error occurred while processing SOAP response";
            status = 900;
			break;
		default:
			break;
		}

		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
				statusMessage);
	}

	/**
	 * Builds the reply header map and nests the request header map inside it under
	 * WM_RESPONSE_TRANSPORT_HEADERS_MAP, replacing any earlier TRANSPORT_HEADERS value on the
	 * context.
	 */
	private void populateTransportInfoHeaders(IDataMessage imessage,
			Message replyMessage, MessageContext msgContext) {
		Map<String, Object> headerMap = createResponseHeaders(replyMessage);
		headerMap.put("WM_RESPONSE_TRANSPORT_HEADERS_MAP",
				createRequestHeaders(imessage));

		msgContext.setProperty("TRANSPORT_HEADERS", headerMap);
	}

	/**
	 * Copies the standard JMS header fields from the sent message's header data, then String and
	 * Integer properties; properties of other types are left out.
	 */
	private Map<String, Object> createRequestHeaders(IDataMessage imessage) {
		// LinkedHashMap keeps the header fields first, then properties in cursor order.
		Map<String, Object> requestHeaders = new LinkedHashMap<String, Object>();

		IData headerData = imessage.getHeader();
		IDataCursor ic = headerData.getCursor();

		String jmsCorrelationID = IDataUtil.getString(ic, "JMSCorrelationID");
		String jmsDeliveryMode = IDataUtil.getString(ic, "JMSDeliveryMode");
		String jmsDestination = IDataUtil.getString(ic, "JMSDestination");
		String jmsExperation = IDataUtil.getString(ic, "JMSExpiration");
		String jmsMessageID = IDataUtil.getString(ic, "JMSMessageID");
		String jmsPriority = IDataUtil.getString(ic, "JMSPriority");
		String jmsReplyTo = IDataUtil.getString(ic, "JMSReplyTo");
		String jmsTimeStamp = IDataUtil.getString(ic, "JMSTimestamp");
		String jmsType = IDataUtil.getString(ic, "JMSType");

		int jmsDeliveryModeAsInt = 0;
		long jmsExperationAsLong = 0;
		int jmsPriorityAsInt = 0;
		long jmsTimeStampAsLong = 0;

		// Example: a JMSPriority of "7" gives 7; an absent value makes valueOf throw
		// NumberFormatException, leaving 0. The same holds for the other three numeric fields.
		try {
			jmsDeliveryModeAsInt = Integer.valueOf(jmsDeliveryMode);
		} catch (NumberFormatException n) { /* ignore */
		}

		try {
			jmsExperationAsLong = Long.valueOf(jmsExperation);
		} catch (NumberFormatException n) { /* ignore */
		}

		try {
			jmsPriorityAsInt = Integer.valueOf(jmsPriority);
		} catch (NumberFormatException n) { /* ignore */
		}

		try {
			jmsTimeStampAsLong = Long.valueOf(jmsTimeStamp);
		} catch (NumberFormatException n) { /* ignore */
		}

		requestHeaders.put("JMSCorrelationID", jmsCorrelationID);
		requestHeaders.put("JMSDeliveryMode",
				jmsDeliveryModeAsInt);
		requestHeaders.put("JMSDestination", jmsDestination);
		requestHeaders.put("JMSExpiration", jmsExperationAsLong);
		requestHeaders.put("JMSMessageID", jmsMessageID);
		requestHeaders.put("JMSPriority", jmsPriorityAsInt);
		requestHeaders.put("JMSReplyTo", jmsReplyTo);
		requestHeaders.put("JMSTimestamp", jmsTimeStampAsLong);
		requestHeaders.put("JMSType", jmsType);

		IData newProperties = imessage.getProperties();
		ic = newProperties.getCursor();

		// Properties with a null or empty name are skipped.
		if (ic.first()) {
			do {
				String propertyName = ic.getKey();
				Object propertyValue = ic.getValue();
				if (propertyName != null && propertyName.length() > 0) {
					if (propertyValue instanceof String) {
						requestHeaders.put(propertyName, (String) propertyValue);
					} else if (propertyValue instanceof Integer) {
						requestHeaders.put(propertyName,
								(Integer) propertyValue);
					}
				}
			} while (ic.next());
		}

		return requestHeaders;
	}

	/**
	 * Reads the reply's JMS header fields and every property as a string; destination and reply-to
	 * become their String.valueOf text. Returns an empty map for a null reply, and on a
	 * JMSException keeps the entries read so far.
	 */
	private Map<String, Object> createResponseHeaders(Message replyMessage) {
		Map<String, Object> responseHeaders = new LinkedHashMap<String, Object>();
		if (replyMessage != null) {
			try {
				responseHeaders.put("JMSCorrelationID", replyMessage
						.getJMSCorrelationID());
				responseHeaders.put("JMSDeliveryMode", replyMessage
						.getJMSDeliveryMode());
				responseHeaders.put("JMSDestination", String
						.valueOf(replyMessage.getJMSDestination()));
				responseHeaders
						.put("JMSExpiration", replyMessage.getJMSExpiration());
				responseHeaders.put("JMSMessageID", replyMessage.getJMSMessageID());
				responseHeaders.put("JMSPriority", replyMessage.getJMSPriority());
				responseHeaders.put("JMSReplyTo", String.valueOf(replyMessage
						.getJMSReplyTo()));
				responseHeaders.put("JMSTimestamp", replyMessage.getJMSTimestamp());
				responseHeaders.put("JMSType", replyMessage.getJMSType());

				Enumeration<String> e = replyMessage.getPropertyNames();
				if (e != null) {
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						if (key != null && key.length() > 0) {
							responseHeaders.put(key, replyMessage
									.getStringProperty(key));
						}
					}
				}
			} catch (JMSException jmse) { /* ignore */
			}
		}
		return responseHeaders;
	}

	/**
	 * Chooses a text body when TextMessage is selected or the transport info asks for a text
	 * reply, otherwise a bytes body, then fills header and properties. Any failure stores status
	 * 9002 and throws an UNABLE_TO_CREATE_SOAPJMS fault.
	 */
	private IDataMessage createMessage(DirectProducer sender,
			MessageContext msgContext, OMOutputFormat format,
			JMSTransportSenderInfo transportInfo, TransportHeader header)
			throws AxisFault {

		IDataMessage message = new IDataMessage();
		boolean sendAsText = "TextMessage".equals(header.getRuntimeString(
				DEFAULT_MESSAGE_TYPE, "jms.messageType"));

		try {
			if (sendAsText || transportInfo.isReplyAsText()) {
				message.setBody(createTextMessageBody(msgContext,
						format));
			} else
				message.setBody(createBytesMessageBody(
						msgContext, format));

			populateMessageHeader(message, msgContext, format, transportInfo,
					header);
			
		} catch (Exception e) {
			populateTransportInfoStatus(msgContext,STATUS_ERROR_REQUEST);
			throw AxisFaultBuilder.makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_CREATE_SOAPJMS,	e.toString());
		}

		return message;
	}

	/**
	 * The format mirrors the context's SOAP version, MTOM, SwA and charset settings; a
	 * mimeBoundary property, when present, must be a String.
	 */
	private OMOutputFormat createOutputFormat(MessageContext msgContext) {
		OMOutputFormat format = new OMOutputFormat();
		msgContext.setDoingMTOM(HTTPTransportUtils.doWriteMTOM(msgContext));
		msgContext.setDoingSwA(HTTPTransportUtils.doWriteSwA(msgContext));

		msgContext.setDoingREST(HTTPTransportUtils.isDoingREST(msgContext));
		format.setSOAP11(msgContext.isSOAP11());
		format.setDoOptimize(msgContext.isDoingMTOM());
		format.setDoingSWA(msgContext.isDoingSwA());
		format.setCharSetEncoding(HTTPTransportUtils
				.getCharSetEncoding(msgContext));

		Object mimeBoundaryProperty = msgContext
				.getProperty("mimeBoundary");
		if (mimeBoundaryProperty != null) {
			format.setMimeBoundary((String) mimeBoundaryProperty);
		}

		return format;
	}

	/**
	 * With a connection alias, a reply carrying a correlation ID uses DirectProducerReplyImpl on
	 * the concrete destination, and anything else uses DirectProducerNativeImpl by name. Without
	 * an alias a JNDI producer needs a factory name, non-empty properties and a destination name.
	 * Any AxisFault here stores status 9001 before rethrowing.
	 */
	private DirectProducer createProducer(MessageContext msgContext,
			JMSTransportSenderInfo info) throws AxisFault {

		DirectProducer producer = null;

		String jmsConnectionAliasName = info.getJmsConnectionAliasName();
		String destinationName = info.getDestinationName();
		String jndiConnectionFactoryName;
		Properties jndiProperties;

		try {
			if ((jmsConnectionAliasName != null)
					&& (jmsConnectionAliasName.length() > 0)) {

				Destination destination = info.getDestination();

				if ((destination == null) && (destinationName == null)) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
							"Destination or destination name");
				}

				try {
					if (info.getReplyToCorrelationID() != null) {
						if (destination != null) {
							producer = new DirectProducerReplyImpl(
									jmsConnectionAliasName, destination);
						}
					} else {
						int destType = 0; // queue
						// Example: a lookup variant of "topic" gives type 1; any other value, null
						// included, gives 0 for a queue.
						if ("topic".equals(info.getLookupVariant())) {
							destType = 1; // topic
						}
						producer = new DirectProducerNativeImpl(
								jmsConnectionAliasName, destinationName,
								destType, info.getUseCSQ());
					}
				} catch (Exception e) {
					throw new AxisFault(e.toString());
				}
			} else {
				jndiConnectionFactoryName = info
						.getJndiConnectionFactoryName();
				jndiProperties = info.getJndiProperties();

				if ((jndiConnectionFactoryName == null)
						|| (jndiConnectionFactoryName.length() < 1)) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
							"jndiConnectionFactoryName");
				}

				if ((jndiProperties == null) || (jndiProperties.isEmpty())) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
							"jndiProperties");
				}

				if ((destinationName == null) || (destinationName.length() < 1)) {
					throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
							"destinationName");
				}

				try {
					producer = new DirectProducerJNDIImpl(destinationName,
							jndiProperties, jndiConnectionFactoryName);
				} catch (Exception e) {
					throw new AxisFault(e.toString());
				}
			}
		} catch (AxisFault af) {
			populateTransportInfoStatus(msgContext,STATUS_ERROR_PRE_REQUEST);
			throw af;
		}

		return producer;
	}

	/**
	 * Takes the target address from TRANSPORT_URL, else from a non-anonymous To address, rejecting
	 * a none address. With no address on the server side it uses the JMSTransportSenderInfo stored
	 * under OutTransportInfo. Finally applies the wait time and the jms.header overrides.
	 */
	private JMSTransportSenderInfo findJMSTransportInfo(
			MessageContext msgContext) throws AxisFault {

		JMSTransportSenderInfo transportInfo = null;
		String targetAddress = null;

		targetAddress = (String) msgContext
				.getProperty(org.apache.axis2.Constants.Configuration.TRANSPORT_URL);

		if (targetAddress == null) {
			if ((msgContext.getTo() != null)
					&& (!msgContext.getTo().hasAnonymousAddress())) {
				if (msgContext.getTo().hasNoneAddress()) {
					populateTransportInfoStatus(msgContext,
							STATUS_ERROR_REQUEST);
					throw AxisFaultBuilder		
							.makeFault(
									WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
									"JMSTransportSenderInfo [MessageContext.getTo().hasNoneAddress()]");
				} else {
					targetAddress = msgContext.getTo().getAddress();
				}
			}
		}

		if (targetAddress == null || targetAddress.length() < 1) {
			if (msgContext.isServerSide()) {
				Object o = msgContext.getProperty("OutTransportInfo");
				if (o != null && o instanceof JMSTransportSenderInfo) {
					transportInfo = (JMSTransportSenderInfo) o;
				} else {
					populateTransportInfoStatus(msgContext,
							STATUS_ERROR_REQUEST);
					throw AxisFaultBuilder
							.makeFault(
									WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
									"JMSTransportSenderInfo");
				}
			}
		} else {

			WSEndpoint.JMSEndpointInfo jmsInfo = null;

			// A JMS binder with a port alias lets the consumer endpoint's JMS settings from
			// WSEndpointManager feed the sender info; the constructor depends on what was found:
			// address only, binder and address, or endpoint, binder and address.
			Object binderObj = msgContext.getProperty("$IS.BINDER");
			WSBinder binder = null;
			if (binderObj != null) {
				binder = (WSBinder) binderObj;
				if ("JMS".equalsIgnoreCase(binder.getTransportType())) {
					String alias = binder.getPortAlias();
					if (alias != null && alias.length() > 0) {
						WSEndpoint endpoint = WSEndpointManager.current()
								.getEndpoint(alias, WSEndpoint.CONSUMER,
										WSEndpoint.TransportInfo.TransportType.JMS);
						if (endpoint != null) {
							jmsInfo = endpoint.getJMSEndpointInfo();
						}
					}
				}
			}

			try {
				if (binder == null) {
					transportInfo = new JMSTransportSenderInfo(targetAddress);
				} else if (jmsInfo == null) {
					transportInfo = new JMSTransportSenderInfo(binder,
							targetAddress);
				} else {
					transportInfo = new JMSTransportSenderInfo(jmsInfo, binder,
							targetAddress);
				}
			} catch (Exception e) {
				populateTransportInfoStatus(msgContext, STATUS_ERROR_REQUEST);
				throw AxisFaultBuilder.makeFault(e);
			}
		}

		// The WSC_TIMEOUT option becomes the wait time that invoke later reads through
		// getWaitTimeAsLong.
		String wscTimeout = (String) msgContext.getOptions().getProperty(
				"WSC_TIMEOUT");
		transportInfo.setWaitTime(String.valueOf(wscTimeout));

		/*
		 * Override delivery mode, priority, time to live and JMS type with
		 * values defined in jms.header
		 */
		try {
			Map jmsHeader = (Map) msgContext.getProperty("jms.header");
			if (jmsHeader != null) {
				String deliveryMode = (String) jmsHeader.get("deliveryMode");
				String priority = (String) jmsHeader.get("priority");
				String timeToLive = (String) jmsHeader.get("timeToLive");
				String JMSType = (String) jmsHeader.get("JMSType");
				
				// Example: "NON_PERSISTENT" or "1" gives NON_PERSISTENT; any other non-empty
				// value, such as "2" or "x", gives PERSISTENT.
				if (deliveryMode != null && deliveryMode.length() > 0) {
					if (deliveryMode.equalsIgnoreCase("NON_PERSISTENT")
							|| deliveryMode.equals("1")) {
						transportInfo
								.setDeliveryMode("NON_PERSISTENT");
					} else {
						transportInfo
								.setDeliveryMode("PERSISTENT");
					}
				}
				//priority
				if ((priority != null) && (priority.length() > 0)) {
					// Example: "7" gives 7; "12" or "abc" gives the default 4.
					int priorityInt;
					try {
						priorityInt = Integer.parseInt(priority);
						if (priorityInt < 0 || priorityInt > 9) {
							priorityInt = 4;
						}
					} catch (Exception e) {
						priorityInt = 4;
					}
					transportInfo.setPriority(String.valueOf(priorityInt));
				}
				
				//timeToLive
				if ((timeToLive != null) && (timeToLive.length() > 0)) {
					// Example: "60000" stays 60000; "-5" or "abc" gives 0.
					int timeToLiveInt;
					try {
						timeToLiveInt = Integer.parseInt(timeToLive);
						if (timeToLiveInt < 0 ) {
							timeToLiveInt = 0;
						}
					} catch (Exception e) {
						timeToLiveInt = 0;
					}
					transportInfo.setTimeToLive(String.valueOf(timeToLiveInt));
				}
				
				if (JMSType != null && JMSType.length() > 0) {
					transportInfo.setJmsType(JMSType);
				}
			}
		} catch (Throwable t) {
			/* ignore */
		}
		return transportInfo;
	}

	/*
	 * Builds the request URI used for the SOAPJMS_requestURI property.
	 */
	private String findURIForHeader(JMSTransportSenderInfo transportInfo)
			throws AxisFault {

		// Failures become a plain AxisFault; populateMessageHeader treats a null result as missing
		// configuration.
		try {
			return transportInfo.getURI(false, false, false, false, false, true);
		} catch (Exception ex) {
			throw new AxisFault(ex.toString());
		}
	}

	private String findMEPType(MessageContext msgContext) {
		String mepURI = null;

		// Any exception, such as a missing operation context, leaves the MEP unset so the out-only
		// default applies.
		try {
			mepURI = msgContext.getOperationContext().getAxisOperation().getMessageExchangePattern();
		} catch (Exception ex) {
			/* ignore */
		}

		if (mepURI == null || mepURI.length() < 1) {
			mepURI = "http://www.w3.org/ns/wsdl/out-only";
		}

		return mepURI;
	}

	/**
	 * The envelope's toString text is stored under key "string" in the body.
	 */
	private IData createTextMessageBody(MessageContext msgContext,
			OMOutputFormat format) throws AxisFault {

		OMElement msgElement = null;
		String text = null;

		msgElement = msgContext.getEnvelope();
		text = msgElement.toString();

		IData body = IDataFactory.create();
		IDataCursor ic = body.getCursor();
		IDataUtil.put(ic, "string", text);
		ic.destroy();

		return body;
	}

	/**
	 * SOAPMessageFormatter applies the output format, so MTOM or SwA packaging and the charset are
	 * reflected in the bytes stored under key "bytes".
	 */
	private IData createBytesMessageBody(MessageContext msgContext,
			OMOutputFormat format) throws AxisFault {

		SOAPMessageFormatter f = new SOAPMessageFormatter();
		byte[] bytes = f.getBytes(msgContext, format);

		IData body = IDataFactory.create();
		IDataCursor ic = body.getCursor();
		IDataUtil.put(ic, "bytes", bytes);
		ic.destroy();

		return body;
	}

	/**
	 * Builds the JMS header fields and SOAPJMS properties for the message. Client requests get
	 * URI, binding version, action, target service and content type; server replies get URI,
	 * binding version, content type, a fault flag and the correlation ID. Custom entries,
	 * transport header overrides and the normalized delivery mode, priority and time to live are
	 * added to both.
	 */
	private void populateMessageHeader(IDataMessage message,
			MessageContext msgContext, OMOutputFormat format,
			JMSTransportSenderInfo transportInfo, TransportHeader header)
			throws JMSException, AxisFault {

		String bindingVersion = "1.0";
		String soapAction = null;
		String targetService = null;
		String contentType = null;
		String requestURI = null;

		requestURI = findURIForHeader(transportInfo);

		IData properties = IDataFactory.create();
		IData headers = IDataFactory.create();
		IDataCursor propertiesCr = properties.getCursor();
		IDataCursor headersCr = headers.getCursor();

		if (requestURI == null) {
			throw AxisFaultBuilder.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
					"requestURI");
		}

		if (!msgContext.isServerSide()) {

			if ((transportInfo.getTarget() != null)
					&& (transportInfo.getTarget().length() > 0)) {
				targetService = transportInfo.getTarget();
			}

			soapAction = transportInfo.getSoapAction();
			// A SOAP action configured in the transport info wins; otherwise it is derived from
			// the operation.
			if (soapAction == null || soapAction.length() < 1) {
				soapAction = findSOAPAction(msgContext);
			}
			contentType = new SOAPMessageFormatter().getContentType(msgContext,
					format, soapAction);

			if (contentType == null) {
				throw AxisFaultBuilder
						.makeFault(WebServiceStackExceptionBundle.UNABLE_TO_SEND_MISSING_CONFIGURATION,
								"contentType");
			}

			IDataUtil.put(propertiesCr, "SOAPJMS_requestURI", header
					.getHeaderString(requestURI, "SOAPJMS_requestURI"));
			IDataUtil.put(propertiesCr, "SOAPJMS_bindingVersion", header
					.getHeaderString(bindingVersion, "SOAPJMS_bindingVersion"));
			IDataUtil.put(propertiesCr, "SOAPJMS_soapAction", header
					.getHeaderString(soapAction, "SOAPJMS_soapAction"));
			IDataUtil.put(propertiesCr, "SOAPJMS_targetService", header
					.getHeaderString(targetService, "SOAPJMS_targetService"));
			IDataUtil.put(propertiesCr, "SOAPJMS_contentType", header
					.getHeaderString(contentType, "SOAPJMS_contentType"));
		} else {

			contentType = new SOAPMessageFormatter().getContentType(msgContext,
					format, null);

			if (contentType == null) {
				throw new AxisFault(
						"Unable to set message header. Missing required input: contentType");
			}

			IDataUtil.put(propertiesCr, "SOAPJMS_requestURI", requestURI);
			IDataUtil.put(propertiesCr, "SOAPJMS_bindingVersion", bindingVersion);
			IDataUtil.put(propertiesCr, "SOAPJMS_contentType", contentType);

			// The requester reads this "1" in sendRequestReply to report status 500.
			if (msgContext.isProcessingFault()) {
				IDataUtil.put(propertiesCr, "SOAPJMS_isFault", "1");
			}

			// The correlation ID carried by the transport info is echoed on the reply.
			if (transportInfo.getReplyToCorrelationID() != null) {
				IDataUtil.put(headersCr, "JMSCorrelationID", transportInfo
						.getReplyToCorrelationID());
			}
		}

		// process custom header
		Iterator<Map.Entry<String, Object>> it = header.getCustomIterator();
		// Custom entries become message properties; JMSXGroupSeq must be an integer: "3" becomes
		// 3, "x" and non-String non-Integer values are skipped.
		if (it != null) {
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				if ("JMSXGroupSeq".equals(key)) {
					if (value != null) {
						if (value instanceof String) {
							try {
								IDataUtil.put(propertiesCr, key, Integer
										.valueOf((String) value));
							} catch (NumberFormatException e) {
								/* ignore */
							}
						} else if (value instanceof Integer) {
							IDataUtil.put(propertiesCr, key, value);
						}
					}
				} else {
					IDataUtil.put(propertiesCr, key, value);
				}
			}
		}

		// JMSType from the transport headers takes precedence over the one
		// in the <JMSTransportSenderInfo>
		String jmsType = header.getHeaderString(transportInfo.getJmsType(),	"JMSType");
		// A JMSCorrelationID transport header replaces the one set from the transport info above
		// because it is put later under the same key.
		String correlationID = header.getHeaderString("JMSCorrelationID");
		if (correlationID != null && correlationID.length() > 0) {
			IDataUtil.put(headersCr, "JMSCorrelationID", correlationID);
		}
		if (jmsType != null && jmsType.length() > 0) {
			IDataUtil.put(headersCr, "JMSType", jmsType);
		}

		
		//find out delivery mode
		String deliveryMode = 	header.getRuntimeString(transportInfo.getDeliveryMode(),"jms.deliveryMode");
		// The jms.deliveryMode runtime header wins over the transport info. Example:
		// "NON_PERSISTENT" or "1" gives "1"; anything else, null included, gives "2".
		if((deliveryMode != null)&& (deliveryMode.equals("NON_PERSISTENT") || deliveryMode.equals("1"))){
			deliveryMode = "1";
		}else{
			deliveryMode = "2";	
		}	

		//find out Priority
		String priority = 	header.getRuntimeString(transportInfo.getPriority(),"jms.priority");
		// Priority falls back to 4 when absent, outside 0 to 9, or not a number.
		int priorityInt = 4;
		if (priority != null) {
			try {
				priorityInt = Integer.parseInt(priority);
				if (priorityInt < 0 || priorityInt > 9) {
					priorityInt = 4;
				}
			} catch (Exception e) {
				priorityInt = 4;
			}
		}
		priority = String.valueOf(priorityInt);

		
		//find out TimeToLive
		String timeToLive = header.getRuntimeString(transportInfo.getTimeToLive(),"jms.timeToLive");
		// Time to live falls back to 0 when absent, negative or not a number.
		long timeToLiveLong = 0L;
		if (timeToLive != null) {
			try {
				timeToLiveLong = Long.parseLong(timeToLive);
				if (timeToLiveLong < 0 ) {
					timeToLiveLong = 0L;
				}
			} catch (Exception e) {
				timeToLiveLong = 0L;
			}
		}      
		timeToLive = String.valueOf(timeToLiveLong);
		
		// Stored as strings under these plain keys next to the JMS header fields.
		IDataUtil.put(headersCr, "deliveryMode", deliveryMode);
		IDataUtil.put(headersCr, "priority", priority);
		IDataUtil.put(headersCr, "timeToLive", timeToLive);
		
		// Cursors are released before the maps are attached to the message.
		headersCr.destroy();
		propertiesCr.destroy();

		message.setHeader(headers);
		message.setProperties(properties);
	}

	/**
	 * Nothing is held between invocations that needs releasing; producers are closed inside
	 * invoke.
	 */
	public void cleanup(MessageContext msgContext) throws AxisFault {
	}

	public void init(ConfigurationContext confContext,
			TransportOutDescription transportOut) throws AxisFault {
	}

	public void stop() {
	}

	// Private Methods

	private String findSOAPAction(MessageContext messageContext) {
		// Example: OmitSOAP12Action true on SOAP 1.2 gives a quoted empty string; otherwise the
		// operation's action unless disableSoapAction is true. SOAP 1.1 with no action gives a
		// quoted empty string, while SOAP 1.2 can return null.
		String soapActionString = null;
		Parameter parameter = messageContext.getTransportOut().getParameter(
				"OmitSOAP12Action");
		if (parameter != null && JavaUtils.isTrueExplicitly(parameter.getValue())
				&& !messageContext.isSOAP11()) {
			soapActionString = "\"\"";
		} else {
			Object disableSoapAction = messageContext.getOptions().getProperty(
					"disableSoapAction");
			if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
				soapActionString = messageContext.getAxisOperation()
						.getSoapAction();
			}
			if (soapActionString == null && messageContext.isSOAP11()) {
				soapActionString = "\"\"";
			}
		}
		return soapActionString;
	}

	/**
	 * Gathers headers from three sources, a later source overriding an earlier one on the same
	 * name: HTTP_HEADERS, trigger response fields on the server, and jms.properties. Names are
	 * sorted into runtime settings, JMS header overrides and custom message properties.
	 */
	private class TransportHeader {

		/**
		 * headerMap holds JMSType and JMSCorrelationID overrides, customMap the extra message
		 * properties, and runtimeMap the jms.* sender settings.
		 */
		private HashMap<String, String> headerMap;
		private HashMap<String, Object> customMap;
		private HashMap<String, String> runtimeMap;

		/**
		 * Throws INVALID_JMS_HEADER with status 9001 for a disallowed JMS name. Example:
		 * "jms.priority" goes to runtimeMap (case-sensitive check); "jms_x" goes to customMap;
		 * "JMSPriority" or "jmsFoo" is rejected because the JMS prefix check ignores case.
		 */
		@SuppressWarnings("unchecked")
		private TransportHeader(MessageContext msgContext) throws AxisFault {

			// collect all candidate headers
			HashMap<String, Object> consolidatedMap = new HashMap<String, Object>();

			// 1) HTTP_HEADERS
			Object listObj = msgContext.getProperty("HTTP_HEADERS");
			// Only commons-httpclient Header objects with both a name and a value are taken.
			if (listObj != null && listObj instanceof List) {
				List<?> headers = (List<?>) listObj;
				Iterator<?> it = headers.iterator();
				while (it.hasNext()) {
					Object headerObj = it.next();
					if (headerObj instanceof Header) {
						Header h = (Header) headerObj;
						String name = h.getName();
						String value = h.getValue();
						if (name != null && value != null) {
							consolidatedMap.put(name, value);
						}
					}
				}
			}

			// 2) ResponseFields from JMSTrigger.
			if (msgContext.isServerSide()) {
				Map<String, Object> userDefinedHeaders = null;
				InvokeState is = InvokeState.getCurrentState();
				if (is != null) {
					ProtocolInfoIf pi = is.getProtocolInfoIf();
					if (pi instanceof JMSProtocolInfoIf) {
						userDefinedHeaders = ((JMSProtocolInfoIf) pi)
								.getResponseFields();
					}
				}
				// Only String values from the trigger response fields are taken.
				if (userDefinedHeaders != null) {
					Set<Map.Entry<String, Object>> userDefinedSet = userDefinedHeaders
							.entrySet();
					Map.Entry<String, Object> userDefinedEntry;
					Iterator<Map.Entry<String, Object>> it = userDefinedSet
							.iterator();
					while (it.hasNext()) {
						userDefinedEntry = it.next();
						if (userDefinedEntry != null) {
							String name = userDefinedEntry.getKey();
							Object value = userDefinedEntry.getValue();
							if (name != null && value != null
									&& value instanceof String) {
								consolidatedMap.put(name, (String) value);
							}
						}
					}
				}
			}

			// 3) JMS Properties Map.
			try {
				Map<String, Object> propertiesMap = (Map<String, Object>) msgContext
						.getProperty("jms.properties");
				// Entries are copied with any value type; a failed cast of the property is
				// ignored.
				if ((propertiesMap != null) && (!propertiesMap.isEmpty())) {
					for (Map.Entry<String, Object> entry : propertiesMap
							.entrySet()) {
						consolidatedMap.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (Throwable t) {
				/* ignore */
			}

			headerMap = new HashMap<String, String>();
			customMap = new HashMap<String, Object>();
			runtimeMap = new HashMap<String, String>();

			if (consolidatedMap != null && !consolidatedMap.isEmpty()) {
				Map.Entry<String, Object> entry;
				String name;
				Object value;
				Iterator<Map.Entry<String, Object>> it = consolidatedMap
						.entrySet().iterator();
				while (it.hasNext()) {
					entry = it.next();
					name = entry.getKey();
					value = entry.getValue();
					if (name != null && name.length() > 0) {
						if (name.startsWith("jms.")) {
							// Runtime values are kept as text for getRuntimeString and
							// getRuntimeBoolean.
							runtimeMap.put(name, value.toString());
						} else if (name.toUpperCase().startsWith(
								"JMS_")) {
							customMap.put(name, value);
						} else if (name.toUpperCase().startsWith(
								"JMS")) {
							if (name.equals("JMSType")
									|| name.equals("JMSCorrelationID")) {
								headerMap.put(name, value.toString());
							} else if (name.equals("JMSXGroupID")
									|| name.equals("JMSXGroupSeq")) {
								customMap.put(name, value);
							} else {
								populateTransportInfoStatus(msgContext,	STATUS_ERROR_PRE_REQUEST);
								throw AxisFaultBuilder
										.makeFault(
												WebServiceStackExceptionBundle.INVALID_JMS_HEADER,
												name);
							}
						} else {
							customMap.put(name, value);
						}
					}
				}
				// custom header cannot set content type
				if (customMap != null) {
					// Removes only the exact key "Content-type", so the content type comes from
					// SOAPJMS_contentType.
					customMap.remove("Content-type");
				}

				// the jms.debug runtime header overrides the configured debug setting
				_debug = getRuntimeBoolean(DEBUG, "jms.debug");
			}
		}

		/**
		 * Returns null when there are no custom entries, which populateMessageHeader checks before
		 * iterating.
		 */
		Iterator<Map.Entry<String, Object>> getCustomIterator() {
			if (customMap != null && !customMap.isEmpty()) {
				return customMap.entrySet().iterator();
			}

			return null;
		}

		/**
		 * An empty value counts as absent, so the default is returned.
		 */
		String getHeaderString(String defaultValue, String key) {
			if (headerMap != null) {
				String v = headerMap.get(key);
				if (v != null && v.length() > 0) {
					return v;
				}
			}
			return defaultValue;
		}

		String getHeaderString(String key) {
			if (headerMap != null) {
				String v = headerMap.get(key);
				if (v != null && v.length() > 0) {
					return v;
				}
			}
			return null;
		}

		/**
		 * Only "true" or "false", in any case, change the result; a value such as "yes" returns
		 * the default.
		 */
		boolean getRuntimeBoolean(boolean defaultValue, String key) {
			if (runtimeMap != null) {
				String v = runtimeMap.get(key);
				if (v != null) {
					if (v.equalsIgnoreCase("true")) {
						return true;
					} else if (v.equalsIgnoreCase("false")) {
						return false;
					}
				}
			}
			return defaultValue;
		}

		/**
		 * An empty value counts as absent, so the default is returned.
		 */
		String getRuntimeString(String defaultValue, String key) {
			if (runtimeMap != null) {
				String v = runtimeMap.get(key);
				if (v != null && v.length() > 0) {
					return v;
				}
			}
			return defaultValue;
		}
	} 
}
