package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerEvent;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.broker.coder.BrokerCoderFactory;
import com.wm.broker.coder.BrokerCoderRuntimeException;
import com.wm.broker.coder.IBrokerCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.BrokerUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.text.UUID;

import java.io.IOException;

/*
 * Protocol coder between Broker events and DispatcherMessages, it's responsible for
 * 1. decode a BrokerMessage into a DispatcherMessage.
 * 2. fill the DispatcherMessage header and body.
 * 3. encode a DispatcherMessage to a BrokerMessage
 * This class provide static method to encode and decode the DispatcherMessage in one pass.
 * Also, it's a implementation for frameworks.dispatcher.IDispatcherMessageCoderFactory interface.
 */
public class BrokerEventCoder implements IDispatcherMessageCoderFactory {
    public static final String DISPATCHER_MESSAGE_CODER_ID = "BrokerEventCoder";

    protected static Namespace _nameSpace = Namespace.current();

    protected static EventTypeRegistry _eventRegistry = EventTypeRegistry.current();

    /**
     * One shared coder serves all static encode and decode calls.
     */
    protected static IBrokerCoder _coder = BrokerCoderFactory.create(1);

    private static final boolean _debug = false;
    
    private static final String PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY = "watt.server.publish.usePipelineBrokerEvent"; 
	/**
	 * When true, encode sends a BrokerEvent found under "$brokerEvent" in the body instead of
	 * encoding the body.
	 */
	protected static final boolean _usePipelineBrokerEvent = 
		Config.getBooleanProperty(false, PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY);

    /**
     * When true, decodeToIData keeps the original bytes on the message before replacing its body
     * with IData.
     */
    private static final boolean _redeliverOriginalMessage = 
    	Config.getBooleanProperty(false, "watt.server.dispatcher.messageStore.redeliverOriginalMessage");

    
	// tid and uuid use this property to offset the multiple document issue i.e. Broker internal duplication elimination.
	// we still carry those information even if we use the brokerEvent directly. We extract those 2 fields from brokerEvent to 
	// set the correct id in the DispatcherMessage.
	// Note: ByteIterator.fromString(strParam) is header centric evaluate function. It cannot take any other string beyond the
	// header directive names such as "trackId", "uuid", so that I have to hard-coded the following constants here.
	private static final byte[] _tid = new byte[] { 't', 'r', 'a', 'c', 'k', 'I', 'd' };
	/**
	 * Field names looked up in the raw event bytes with BrokerUtil.retrieveStringValue to derive
	 * the message ID.
	 */
	private static final byte[] _uuid = new byte[] { 'u', 'u', 'i', 'd' };

    public BrokerEventCoder() {
    }

    /**
     * Missing record gives NO_PUBRECORD; a record with no event description gives NOT_PUB_RECORD.
     * Any failure while building the event becomes INVALID_DOCUMENT carrying the record name and
     * cause message.
     */
    public static BrokerEvent encode(DispatcherMessage msg) throws InvalidDocumentException {
        // publish record build a hierarchy tree, mapped to the original input document, all of the field
        // maps to the leaves, recordRef and recordReficf are map to the nodes. The naming of the document
        // is based on the hierarchy tree.
        String pubRecordName = msg.getType();
        JournalLogger.logDebugPlus(4,
                                   2,
                                   98, pubRecordName);

        NSRecord pubRecord = (NSRecord) _nameSpace.getNode(pubRecordName);
        if (pubRecord == null) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                               DispatchExceptionBundle.NO_PUBRECORD,
                                               "",
                                               pubRecordName);
        }

        // now wrap into the brokerCoder
        EventDescription ed = pubRecord.getEventDescription();

        if (ed == null) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                               DispatchExceptionBundle.NOT_PUB_RECORD,
                                               "",
                                               pubRecordName);
        }

        String eventName = ed.getBrokerEventTypeName().toString();
        BrokerEvent be = null;
        
        try {
            // get the message body as IData
            IData body = decodeToIData(msg, false);

            // publishUsePipelineBrokerEvent enhancement,
            // if $brokerEvent object present in document body use it instead of re-encoding
            if(null != body && _usePipelineBrokerEvent) {
                IDataCursor ic = body.getCursor();
                Object o = IDataUtil.get(ic, "$brokerEvent");
                // A reused event is returned as is; eventName is applied only when the body is
                // encoded below.
                if(null != o && o instanceof BrokerEvent) {
                    be = (BrokerEvent)o;
                }
                ic.destroy();
            }

            // build the BrokerEvent
            if (null == be) {
                byte[] b = _coder.encodeToBytes(body, pubRecord);
                be = BrokerEvent.fromBinData(null, b, eventName);
                b = null;
            }
        } catch (Exception e) {
            Object[] args = {pubRecordName, e.getMessage()};

            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                               DispatchExceptionBundle.INVALID_DOCUMENT,
                                               "",
                                               args);
        }

        return be;
    }

    /**
     * Full decode: the body stays as the raw event bytes.
     */
    public static DispatcherMessage decode(BrokerEvent be) throws InvalidDocumentException,
                                                                  CommException {
        return decode(be, false);
    }

    /**
     * The event type name is mapped to a record through the event type registry. headerOnly stores
     * a "$brokerEvent" IData wrapper instead of the bytes; headers and message ID are filled the
     * same way in both modes.
     */
    public static DispatcherMessage decode(BrokerEvent be, boolean headerOnly) throws InvalidDocumentException,
                                                                  CommException {
        try {
        	// get the record from the eventTypeRegistry
            Name eventName = Name.create(be.getTypeName());
            NSName pubRecordName = _eventRegistry.resolve(eventName);

            if (pubRecordName == null) {
                throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                                   DispatchExceptionBundle.NO_PUBRECORD,
                                                   "",
                                                   eventName.toString());
            }

            NSRecord record = (NSRecord) _nameSpace.getNode(pubRecordName);
            EventDescription eventDesp = null;

            if (record == null || (eventDesp = record.getEventDescription()) == null) {
                throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                                   DispatchExceptionBundle.NOT_PUB_RECORD,
                                                   "",
                                                   pubRecordName.getFullName());
            }

            // Read even in headerOnly mode, because the receipt ID, uuid and trackId all come from
            // these bytes.
            byte[] b = be.toBinData();

            // get the receiptID and receiptSequence
            String receiptId = BrokerUtil.retrieveEventID(b);
            DispatcherMessage msg = new DispatcherMessage(DISPATCHER_MESSAGE_CODER_ID);
            msg.setType(pubRecordName.getFullName());
            msg.setHeader("TPT", "BROKER");
            msg.setHeader("rseqn", String.valueOf(be.getReceiptSequenceNumber()));
            msg.setHeader("reid", receiptId);
            msg.setHeader("delc", Integer.toString(be.getRedeliveryCount()));
            
            // put the UUID or the trackingId to set the msg.id;
            
            // If the broker document contains a UUID, prefer to use it over
            // other identifiers
            String uuid = BrokerUtil.retrieveStringValue(b, _uuid);
            
            if (!headerOnly) {
	            msg.setData(b);         		
            } else {
            	// we simply wrap the brokerEvent - header/body fields overhead will be minimal in the common case.
            	msg.setData(buildIDataEventWrapper(be));
            	
            }
            
            // An empty value counts as absent. ID order: uuid, then trackId, then a
            // storage-type-based ID.
            if (uuid != null && uuid.length() > 0) {
				msg.setMsgID(uuid);                
            } else {
            	    
            // if the UUID does not exist, we try to get the trackingId
				String trackId = BrokerUtil.retrieveStringValue(b, _tid);
	            if (trackId != null && trackId.length() > 0) {
	               msg.setMsgID(trackId);
	            } else {
	            	// Neither the UUID and nor the tackingId exists. We will use
	            	// broker system generated ids
	            	if (eventDesp.getStorageType() == EventDescription.STORAGE_VOLATILE) {
		                msg.setMsgID(UUID.generateFormatted());
		            } else if (eventDesp.getStorageType() == EventDescription.STORAGE_GUARANTEED) {
		                msg.setMsgID(receiptId);
		            }
	            }
            }
            b = null;
                
            // set the delivery mode header from the storage type.
            if (eventDesp.getStorageType() == EventDescription.STORAGE_VOLATILE) {
                msg.setHeader("PTYPE", "0");
            } else if (eventDesp.getStorageType() == EventDescription.STORAGE_GUARANTEED) {
                msg.setHeader("PTYPE", "1");
            }

            return msg;
        } catch (BrokerCoderRuntimeException bce) {
            // Only coder runtime errors are logged and wrapped here.
            Object[] args = {be.getTypeName(), bce};
    		JournalLogger.logError(3,
    							   98, 
    							   args);    		
    		
            throw new InvalidDocumentException(bce);
        }
    }

    /*
     * Convert the message data to IData, one of the place we may invert the IData and byte[]
     */
    public static IData decodeToIData(DispatcherMessage message,
                                      boolean changeBodyToIdata) throws InvalidDocumentException,
                                                                        CommException {
        try {
            // null data gives an empty IData, never null. byte[] is decoded with the record named
            // by the message type, IData is returned as is, and any other type gives null.
            Object storedData = message.getData();

            if (storedData == null) {
                return IDataFactory.create();
            }

            if (storedData instanceof byte[]) {
                // get the record out and decode the byte[]
                NSRecord record = (NSRecord) _nameSpace.getNode(message.getType());

                if (record == null) {
                    throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                                       DispatchExceptionBundle.NOT_PUB_RECORD,
                                                       "",
                                                       message.getType());
                }

                byte[] b = (byte[]) storedData;
                
                // Original bytes are kept only when the body is being replaced and the redeliver
                // flag is on.
                if (changeBodyToIdata && _redeliverOriginalMessage) {
                	message.set_originalData(storedData);
                }
                
                IData data = _coder.decodeFromBytes(b, record);

                // After this the message holds IData, so later calls return it without decoding
                // again.
                if (changeBodyToIdata) {
                    message.setData(data);
                }

                return data;
            }

            if (!(storedData instanceof IData)) {
                return null;
            }

            return (IData) storedData;

        } catch (BrokerCoderRuntimeException bce) {
            Object[] args = {message.getType(), bce};
    		JournalLogger.logError(3,
    							   98, 
    							   args);

            throw new InvalidDocumentException(bce);
        } catch (IOException bce) {
            Object[] args = {message.getType(), bce};
    		JournalLogger.logError(3,
    							   98, 
    							   args);

            throw new CommException(bce);
        }

    }

    public static NSName getNameForBrokerEvent(BrokerEvent be) {
        return getNameForBrokerEvent(be.getTypeName());
    }

    /**
     * Returns null when no record is registered for the name; no exception is raised.
     */
    public static NSName getNameForBrokerEvent(String brokerEventName) {
        Name eventName = Name.create(brokerEventName);

        // get the record from the eventTypeRegistry
        NSName pubRecordName = _eventRegistry.resolve(eventName);

        return pubRecordName;
    }

    /**
     * A node that is not an NSRecord is reported as NOT_PUB_RECORD through the ClassCastException
     * catch.
     */
    public static final EventDescription getEventDescription(NSName pubRecordName) throws InvalidDocumentException {
        NSRecord pubRecord = null;
        EventDescription ed = null;

        try {
            pubRecord = (NSRecord) _nameSpace.getNode(pubRecordName);

            if (pubRecord == null) {
                throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                                   DispatchExceptionBundle.NO_PUBRECORD,
                                                   "",
                                                   pubRecordName.getFullName());
            }

            ed = pubRecord.getEventDescription();

            if (ed == null) {
                throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                                   DispatchExceptionBundle.NOT_PUB_RECORD,
                                                   "",
                                                   pubRecordName.getFullName());
            }

            return ed;
        } catch (ClassCastException cce) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                                               DispatchExceptionBundle.NOT_PUB_RECORD,
                                               "",
                                               pubRecordName == null ? "null" : pubRecordName.getFullName());
        }

    }

    //=======implements IDispatcherMessageCoderFactory===================================
    public IDispatcherMessageCoder create() throws CommException {
        return new BrokerEventDispatcherMessageCoder();
    }

    /**
     * Delegates to the static decode. Its coder ID matches the one decode writes into each
     * DispatcherMessage.
     */
    class BrokerEventDispatcherMessageCoder implements IDispatcherMessageCoder {

        public IData decodeToIData(DispatcherMessage message,
                                   boolean changeBodyToIData) throws InvalidDocumentException,
                                                                     CommException {

            return BrokerEventCoder.decodeToIData(message, changeBodyToIData);
        }

        public String getCoderId() {
            return DISPATCHER_MESSAGE_CODER_ID;
        }
    }


	/**
	 * "_env" is always present. Its locale is null when be is null or the envelope is missing or
	 * unreadable.
	 */
	private static IData buildIDataEventWrapper(BrokerEvent be) {
		// for PIPELINE MODE, we use wrap BrokerEvent into an IData in the following structure:
		//
		// {
		//	"$brokerEvent" : <brokerEvent>,
		//	"_env" : {
		//		"locale" "<...>"
		//	}
		// }
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		IDataUtil.put(ic, "$brokerEvent", be);

		// get env		        
		String locale = null;
		
		if (be != null) {
			try {
				BrokerEvent envelope = be.getStructFieldAsEvent("_env");
				// A missing envelope throws here, is caught below, and leaves locale null.
				locale = envelope.getStringField("locale");				
			} catch (Exception argh) {
				// bad envelope, just ignore it
			}
		}
		
		IData env = IDataFactory.create();
		ic = env.getCursor();
		IDataUtil.put(ic, "locale", locale);

		ic = data.getCursor();
		IDataUtil.put(ic, "_env", env);
		ic.destroy();
			
		return data;
	}

    

}
