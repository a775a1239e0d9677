/*
 * Converts between pipeline IData documents and JMS messages in both directions. toMessage looks
 * in the body for a string, bytes, object, data or message entry, in that order, and builds the
 * matching JMS message type. IData under "data" is serialized to bytes, and the message is tagged
 * with the coder property so the receiving side can rebuild it. fromMessage goes the other way: it
 * builds a document with properties, header and body subdocuments, and wraps it in a JMSMessage
 * along with the delivery count, message ID and activation ID.
 */
package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Default implementation of the MessageCoder. The default coder explodes the JMS message into an IData along
 * with its JMS properties and other header information.  Bytes message content may also be decoded to IData for
 * serialized pipelines.
 */
public class DefaultMessageCoder implements MessageCoder {

	/**
	 * Property set on bytes messages whose body is a binary-encoded IData; fromMessage decodes the
	 * body back to IData only when this property equals CODER_VALUE.
	 */
	public static final String CODER_KEY = "$coderType";
	public static final String CODER_VALUE = "idata_bytes";
	
	/**
	 * Keys of the body document: toMessage reads them and fromMessage writes them, so both
	 * directions share one layout.
	 */
	public static final String TYPE_STRING = "string";
	public static final String TYPE_OBJECT = "object";
	public static final String TYPE_MAP    = "map";
	public static final String TYPE_STREAM = "stream";
	public static final String TYPE_DATA   = "data";
	public static final String TYPE_BYTES  = "bytes";
	public static final String TYPE_MSG    = "message";
		
	/**
	 * Top-level keys of the document that fromMessage builds.
	 */
	private static final String MSG_HEADER       = "header";
	private static final String MSG_PROPERTIES   = "properties";
	private static final String MSG_BODY         = "body";

	/**
	 * Message properties that, when present and non-empty, override the wrapper's message ID and
	 * set its activation ID.
	 */
	private static final String PROP_UUID        = "uuid";
	private static final String PROP_ACTIVATION  = "activation";
	
	

	/**
	 * Default constructor.
	 */
	public DefaultMessageCoder() {
	}
		

	@Override
	public Message toMessage(IData body, Session session) throws JMSCoderException, JMSException {
		
		// The session is checked up front, even for a body that only passes an existing message
		// through.
		if (session == null) 
			throw new JMSCoderException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");
		
		Message msg = null;
		IDataCursor cursor = null;
		
		try {
			// A null body yields an empty plain Message rather than an error.
			if (body == null) {			
				msg = session.createMessage();
			} 
			else {
				cursor = body.getCursor();
					
				// Only the first key found is used, so a body holding both string and bytes
				// becomes a TextMessage. A wrong value type under that key throws; it does not
				// fall through to later keys.
				if (cursor.first(TYPE_STRING)) {
					Object t = cursor.getValue();
					if (t instanceof String) {
						msg  = session.createTextMessage( (String) t );
					}
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_STRING);
					}
				}
				else if (cursor.first(TYPE_BYTES)) {
					Object b = cursor.getValue();
					msg = session.createBytesMessage();
					
					if (b instanceof byte[]) {
						((BytesMessage) msg).writeBytes( (byte[]) b);
					} 
					else  if (b instanceof Byte[]){
						// Boxed Byte arrays are written one byte at a time, while primitive arrays
						// go in a single writeBytes call.
						Byte[] bytes = (Byte[])b;
						for(int i=0; i<bytes.length; i++)
							((BytesMessage)msg).writeByte(bytes[i]);
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_BYTES);
					}
				}
				else if (cursor.first(TYPE_OBJECT)) {
					Object o = cursor.getValue();
					if (o instanceof Serializable) {
						msg = session.createObjectMessage();
						((ObjectMessage) msg).setObject ( (Serializable) o);
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_OBJECT);
					}
				}
				else if (cursor.first(TYPE_DATA)) {
					Object d = cursor.getValue();
					if (d instanceof IData) {
						msg = session.createBytesMessage();
						// The IData is serialized by fromIData, and the coder property is added so
						// fromMessage can restore it.
						byte[] bytes = fromIData((IData) d);
						((BytesMessage) msg).writeBytes(bytes);
						msg.setStringProperty(CODER_KEY, CODER_VALUE);
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_IDATA);
					}
				}
				else if (cursor.first(TYPE_MSG)) {
					Object m = cursor.getValue();
					if (m instanceof Message) {
						// An existing Message is returned as is; the body's other keys are not
						// added to it.
						msg = (Message) m;
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_MESSAGE);
					}
				}
			
				else {
					// With no recognised key, an empty message is sent and a debug entry is
					// logged.
					msg = session.createMessage();
					JournalLogger.logDebugPlus(1, 81, 134);
				}
			}
		}
		finally {
			// The cursor is destroyed even when a type check throws.
			if (cursor != null)
				cursor.destroy();
		}
		return (msg);
	}


	@Override
	public JMSMessage fromMessage(Message msg, boolean includeOriginalMessage) throws JMSCoderException 
	{
		IData doc = IDataFactory.create();
		IDataCursor cursor = doc.getCursor(); 
		JMSMessage wrapper = new JMSMessage();
		
		// A null message gives null, not an empty wrapper.
		if (msg == null) 
			return (null);
	
		try {

			// Setup the properties
			String uuid = null;
			String activation = null;
			
			IData props = IDataFactory.create();
			IDataCursor pc = props.getCursor();
			
			// Every property is copied into the properties document, and uuid and activation are
			// also captured for the wrapper.
			Enumeration enm = msg.getPropertyNames();
			
			if (enm != null) {
				
				while (enm.hasMoreElements()) {
					
					String key = (String) enm.nextElement();
					Object val = msg.getObjectProperty(key);
					
					IDataUtil.put(pc, key, val);
					
					if (key.equals(PROP_UUID)) {
						// Non-string property values are turned into text with String.valueOf.
						uuid = String.valueOf(val);
					} 
					else if ( key.equals(PROP_ACTIVATION)) {
						activation = String.valueOf(val);
					}
				}
			}
			IDataUtil.put(cursor, MSG_PROPERTIES, props);
			
			// Determine correct delivery count
			if (msg.propertyExists("JMSXDeliveryCount")) {
				int deliveryCount = msg.getIntProperty("JMSXDeliveryCount");
				wrapper.setDeliveryCount(deliveryCount);
			} 
			else if ( ! msg.getJMSRedelivered()) {
				wrapper.setDeliveryCount(1);
			} 
			else {
				wrapper.setDeliveryCount(-1);
			}
			// Set the message UUID and activation ID
			if (uuid == null || uuid.length() < 1) {
				wrapper.setMsgID(msg.getJMSMessageID());
			} 
			else {
				wrapper.setMsgID(uuid);
			}
			if (activation != null && activation.length() > 0) {
				wrapper.setActivationID(activation);
			}
			
			// Setup the header data
			IData head = IDataFactory.create();
			IDataCursor hc = head.getCursor();
			
			IDataUtil.put(hc, "JMSCorrelationID", msg.getJMSCorrelationID());
			IDataUtil.put(hc, "JMSDeliveryMode",  msg.getJMSDeliveryMode());
			// Destination and reply-to are stored as strings; a missing reply-to becomes the text
			// "null" through String.valueOf.
			IDataUtil.put(hc, "JMSDestination",   String.valueOf(msg.getJMSDestination()));
			IDataUtil.put(hc, "JMSExpiration",    msg.getJMSExpiration());
			IDataUtil.put(hc, "JMSMessageID",     msg.getJMSMessageID());
			IDataUtil.put(hc, "JMSPriority",      msg.getJMSPriority());
			IDataUtil.put(hc, "JMSRedelivered",   msg.getJMSRedelivered());
			IDataUtil.put(hc, "JMSReplyTo",       String.valueOf(msg.getJMSReplyTo()));
			IDataUtil.put(hc, "JMSTimestamp",     msg.getJMSTimestamp());
			IDataUtil.put(hc, "JMSType",          msg.getJMSType());
			IDataUtil.put(cursor, MSG_HEADER,     head);
			
			// Extract the message body
			IData body = IDataFactory.create();
			IDataCursor bc = body.getCursor();
			
			// With includeOriginalMessage set, the raw message is stored under the message key in
			// addition to any decoded content.
			if (includeOriginalMessage) {
				IDataUtil.put(bc, TYPE_MSG, msg);
			}
			
			if (msg instanceof TextMessage ) {
				IDataUtil.put(bc, TYPE_STRING, ((TextMessage) msg).getText());
			} 
			else if (msg instanceof ObjectMessage) {
				IDataUtil.put(bc, TYPE_OBJECT, ((ObjectMessage) msg).getObject());
			}
			else if (msg instanceof MapMessage) {
				// Map and stream bodies are not unpacked; the message itself is placed under the
				// message key.
				IDataUtil.put(bc, TYPE_MSG, (MapMessage) msg);
			}
			else if (msg instanceof StreamMessage) {
				IDataUtil.put(bc, TYPE_MSG, (StreamMessage) msg);
			}
			else if (msg instanceof BytesMessage) {
				// reset rewinds the body so that a message read earlier is read again from the
				// start; if it fails, the error is logged and reading goes on.
				try {((BytesMessage) msg).reset();
				}catch (JMSException e) {					
					JournalLogger.logError(998, 134, "Exception occurred while resetting the byte message:: " + e);
				}
				// The buffer is sized from getBodyLength, so a single readBytes call takes the
				// whole body.
				byte[] bytes = new byte[(int)((BytesMessage) msg).getBodyLength()];
				((BytesMessage) msg).readBytes(bytes);
				
				// Only bytes tagged with the coder property are decoded to IData under "data"; all
				// others stay raw under "bytes".
				if (msg.propertyExists(CODER_KEY) && msg.getStringProperty(CODER_KEY).equals(CODER_VALUE)) {
					IData data = toIData(bytes);
					IDataUtil.put(bc, TYPE_DATA, data);
				} else {
					IDataUtil.put(bc, TYPE_BYTES, bytes);
				}
			}
			else if (!includeOriginalMessage) {
				IDataUtil.put(bc, TYPE_MSG, msg);
			}

			IDataUtil.put(cursor, MSG_BODY, body);
			cursor.destroy();

			wrapper.setData(doc);
			return (wrapper);
		}
		catch (JMSException jmse) {
			// JMS failures are rethrown as JMSCoderException, with the original as the cause.
			throw new JMSCoderException(jmse);
		}
	}


	private byte[] fromIData(IData data) throws JMSCoderException {
		byte[] bytes = null;
		// fromIData and toIData build the coder the same way, so bytes encoded here can be decoded
		// by toIData.
		IDataBinCoder coder = new IDataBinCoder ( new DeepCloneReferenceManager() );
		// 1024 is only the starting capacity; the stream grows as the encoded data needs.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			coder.encode (baos, data);
			bytes = baos.toByteArray();
		}
		catch (IOException ioe) {
			throw new JMSCoderException(ioe);
		}
		return (bytes);
	}

	private IData toIData(byte[] bytes) throws JMSCoderException {
		IDataBinCoder coder = new IDataBinCoder ( new DeepCloneReferenceManager() );
		try {
			return ( coder.decodeFromBytes(bytes) );
		}
		catch (Exception ex) {
			throw new JMSCoderException(ex);
		}
	}

}
