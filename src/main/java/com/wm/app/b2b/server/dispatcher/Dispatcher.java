/*
 * Turns outgoing IData documents into DispatcherMessage objects and routes them to one of several
 * producers: a local in-process producer, a default broker producer, an optional
 * publish-on-success producer, or the request/reply handler for calls that wait for an answer.
 * init must run before start, because start uses the request/reply handler that init creates, and
 * validate uses the namespace that init captures. Each sending method first deep-clones the
 * document's _env envelope. It then calls _populateControlData, which validates the document and
 * fills the envelope and message headers, and then hands the message on. Publish-on-success
 * documents are queued on the current InvokeState and are flushed later by publishOnSuccess.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.comms.BrokerProducer;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.OutboundBrokerProducerStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.RequestReplyException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.services.ValidationServiceImpl;
import com.wm.app.store.IMessageListener;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.WMDocumentException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Dispatcher implements IOutboundDispatcher {
   private static boolean _debug = false;
   public static final int PRODUCER = 1;
   public static final int CONSUMER = 2;
   public static final int BOTH = 3;
   /**
    * Key of the envelope IData nested inside every outgoing document; _populateControlData creates
    * this entry when the document has none.
    */
   public static final String ENVELOPE_KEY = "_env";
   public static final String ERRORSTO_KEY = "errorsTo";
   public static final String PUBID_KEY = "pubId";
   public static final String CONTROL_DATA_KEY = "controlData";
   public static final String COMMAND_KEY = "command";
   public static final String PUBRECORD_KEY = "pkey";
   public static final String RECEIPTSEQ_KEY = "rseqn";
   public static final String RECEIPTEVENTID_KEY = "reid";
   public static final String EVENTID_KEY = "uuid";
   public static final String REPLYMSG_KEY = "rmsg";
   public static final String LOCAL_PUBLISH_KEY = "lp";
   public static final String LOCAL_PUBLISH = "1";
   public static final String TRIGGER_NAME_KEY = "trgr";
   public static final String ENVELOPE_LOCALE_KEY = "locale";
   public static final String DELIVERY_COUNT_KEY = "delc";
   /**
    * Values of the "command" header: publish picks "pub" or "del", the waiting calls pick "puw" or
    * "dew", and reply always uses "rep".
    */
   public static final String PUBLISH_COMMAND = "pub";
   public static final String DELIVER_COMMAND = "del";
   public static final String PUBLISH_WAIT_COMMAND = "puw";
   public static final String DELIVER_WAIT_COMMAND = "dew";
   public static final String REPLY_COMMAND = "rep";
   /**
    * Marker written as pubId on locally published documents; reply compares the destId header
    * against it to decide whether the reply stays in-process.
    */
   public static final String LOCAL_PUBLISH_ID = "islocalpubid";
   public static final NSName ERROR_EVENT = NSName.create("pub.publish.notification:error");
   public static final String BROKER_ERROR_EVENT = "Adapter::error";
   /**
    * Source of the publishers, transport factory, message coder and arrival latches used by init
    * and _populateControlData.
    */
   private IDispatcherManager _dm;
   /**
    * Stays null unless the manager supplies an async publish-on-success publisher;
    * publishOnSuccess then falls back to the default producer.
    */
   private Producer _publishOnSuccessProducer;
   private Producer _defaultOutboundProducer;
   private Producer _localOutboundProducer;
   /**
    * Created last in init; start calls it without a null check, so start before init fails.
    */
   private RequestReplyHandler _reqReplyHandler;
   /**
    * Captured in init from Namespace.current(); validate dereferences it, so documents cannot be
    * validated before init.
    */
   private Namespace _nameSpace;
   /**
    * Set only when a broker is configured; it is registered as an inbound listener with
    * PersistenceManager.
    */
   protected IMessageListener _eventFanoutListener;
   /**
    * Set true at the end of start and false at the end of shutdown, even when a stop call failed.
    */
   private boolean _active = false;
   private static final String VALIDATE_PROPERTY_NAME = "watt.server.publish.validateOnIS";
   private static final int VALIDATE_PER_DOC = 0;
   private static final int VALIDATE_ALWAYS = 1;
   private static final int VALIDATE_NEVER = 2;
   /**
    * When the property is unset the static block assigns nothing, so the int default 0
    * (VALIDATE_PER_DOC) applies.
    */
   private static int _validateSetting;

   // Reads the outbound validation mode; unknown values fall back to per-document validation.
   static {
      // Matching ignores case: "ALWAYS" selects VALIDATE_ALWAYS, "Never" selects VALIDATE_NEVER,
      // and "perDoc" or "perDocument" select per-document validation.
      String v = System.getProperty("watt.server.publish.validateOnIS");
      if (v != null) {
         if (!v.equalsIgnoreCase("perDoc") && !v.equalsIgnoreCase("perDocument")) {
            if (v.equalsIgnoreCase("always")) {
               _validateSetting = VALIDATE_ALWAYS;
            } else if (v.equalsIgnoreCase("never")) {
               _validateSetting = VALIDATE_NEVER;
            } else {
               _validateSetting = VALIDATE_PER_DOC;
               // The logged parameters are the property name, the rejected value and the fallback
               // mode that was applied.
               String[] parms = new String[]{"watt.server.publish.validateOnIS", v, "perDoc"};
               JournalLogger.logError(6, 77, parms);
            }
         } else {
            _validateSetting = VALIDATE_PER_DOC;
         }
      }

   }

   /**
    * Only stores the manager; no producer, namespace or handler exists until init runs.
    */
   public Dispatcher(IDispatcherManager dm) throws CommException {
      this._dm = dm;
   }

   public boolean isActive() {
      return this._active;
   }

   /**
    * Builds the outbound side first: the async publisher, the namespace, the local producer and
    * the default broker producer. It then adds the optional publish-on-success producer, the store
    * migrator and the broker-only inbound routing, and creates the request/reply handler last. If
    * the inbound registration throws, everything assigned so far stays set and _reqReplyHandler
    * remains null.
    */
   public void init() throws CommException {
      IAsyncPublisher p = this._dm.getAsyncPublisher();
      p.init();
      this._nameSpace = Namespace.current();
      this._localOutboundProducer = new LocalProducer(this._dm.getMessageArrivalLatch(true));
      BrokerTransportFactory btf = (BrokerTransportFactory)this._dm.getTransportFactory();
      BrokerSensor brokerSensor = btf.getBrokerSensor();
      this._defaultOutboundProducer = new BrokerProducer(brokerSensor, p, "DefaultProducer");
      // The default producer is registered with the outbound producer strategy as an IControl
      // right after it is created.
      OutboundBrokerProducerStrategy.getInstance().register((IControl)this._defaultOutboundProducer);
      IAsyncPublisher posp = this._dm.getAsyncPosPublisher();
      if (posp != null) {
         posp.init();
         this._publishOnSuccessProducer = new BrokerProducer(brokerSensor, posp, "PublishOnSuccessProducer");
      }

      // Runs whether or not a broker is configured, using the default inbound consumer and the
      // message arrival latch.
      DefaultStoreMigrator.init(PersistenceManager.getDefaultInboundConsumer(), this._dm.getMessageArrivalLatch(true));
      if (Configurator.isBrokerConfigured()) {
         BrokerTransport defaultTransport = btf.getDefaultTransport();
         this._eventFanoutListener = new MessageRouter(this._dm.getMessageArrivalLatch(true), defaultTransport);
         PersistenceManager.registerInboundListener(this._eventFanoutListener);

         try {
            ServerController controller = ServerController.getInstance();
            InboundDeliveryStrategy ids = InboundDeliveryStrategy.getInstance();
            // The default input control wraps the volatile inbound consumer; it goes into the
            // inbound delivery strategy, and that strategy is then registered with the server
            // controller.
            DefaultInputControl dic = new DefaultInputControl(this._dm, PersistenceManager.getDefaultVolatileInboundConsumer());
            ids.register(dic);
            controller.register(ids);
         } catch (ControlException e) {
            if (_debug) {
               System.out.println("Dispatcher.init---> exception " + e);
               e.printStackTrace();
            }

            // A ControlException here is wrapped, so callers of init only ever see CommException.
            throw new CommException(e);
         }
      }

      this._reqReplyHandler = new RequestReplyHandler(btf, brokerSensor);
   }

   /**
    * Starts each producer that exists, then the request/reply handler, and only then marks the
    * dispatcher active.
    */
   public void start() throws CommException {
      if (this._defaultOutboundProducer != null) {
         this._defaultOutboundProducer.start();
      }

      if (this._publishOnSuccessProducer != null) {
         this._publishOnSuccessProducer.start();
      }

      if (Configurator.isBrokerConfigured()) {
      }

      this._reqReplyHandler.start();
      this._active = true;
   }

   /**
    * Stops in the reverse order of start. All exceptions are logged rather than thrown, so a
    * failure in the handler's stop skips the producer stops that follow it.
    */
   public void shutdown() throws CommException {
      try {
         if (Configurator.isBrokerConfigured()) {
         }

         if (this._reqReplyHandler != null) {
            this._reqReplyHandler.stop();
         }

         if (this._defaultOutboundProducer != null) {
            this._defaultOutboundProducer.stop();
         }

         if (this._publishOnSuccessProducer != null) {
            this._publishOnSuccessProducer.stop();
         }
      } catch (Exception e) {
         JournalLogger.logError(33, 98, e);
      }

      this._active = false;
   }

   /**
    * The command is "del" for a targeted delivery and "pub" for a broadcast. The document either
    * goes straight to the local or default producer, or is queued on the invoke state when
    * publishOnSuccess is set.
    */
   public void publish(NSName pubRecordName, String msgId, IData msg, String destId, boolean localPublish, boolean publishOnSuccess) throws CommException {
      IDataCursor cr = msg.getCursor();
      IData envelope = (IData)IDataUtil.get(cr, "_env");
      IData envelopeCopy = null;
      if (envelope != null) {
         try {
            // _populateControlData writes locale, uuid, trackId and other fields into the
            // document's own envelope, so this clone is what lets the caller's original envelope
            // be put back afterwards.
            envelopeCopy = IDataUtil.deepClone(envelope);
         } catch (IOException ioe) {
            throw new CommException(ioe);
         }
      }

      // For example destId "B1" gives "del", while a null or empty destId gives "pub".
      String cmd = destId != null && destId.length() >= 1 ? "del" : "pub";
      DispatcherMessage dm = this._populateControlData(null, pubRecordName, msgId, msg, destId, cmd, localPublish);
      if (publishOnSuccess) {
         if (_debug) {
            System.out.println("Dispatcher.doing publishOnSuccess, saving into invoke state ");
         }

         InvokeState state = InvokeState.getCurrentState();
         // With no current invoke state, a publish-on-success document is neither queued nor sent,
         // and no error is raised.
         if (state != null) {
            ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
            cpos.addDocument(state, dm, localPublish, false, null);
         }
      } else {
         if (localPublish) {
            if (_debug) {
               System.out.println("Dispatcher.doing local publish ");
            }

            this._localOutboundProducer.persist(dm.getMsgID(), 1L, dm);
         } else {
            if (_debug) {
               System.out.println("Dispatcher.doing publish ");
            }

            this._defaultOutboundProducer.persist(dm.getMsgID(), 1L, dm);
         }
      }

      // Restore the caller's original envelope
      if (envelopeCopy != null) {
         IDataUtil.put(cr, "_env", envelopeCopy);
      } else {
         // When the caller had no envelope, the one created by _populateControlData is removed, so
         // the document keeps its original shape.
         IDataUtil.remove(cr, "_env");
      }

      cr.destroy();
   }

   public void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument) throws CommException {
      this.reply(requestDocumentEnvelope, replyDocumentName, replyDocument, false);
   }

   /**
    * The reply goes to the destination that _populateControlData takes from the request envelope.
    * Local replies wake the waiting requestor in-process, while remote replies are persisted
    * through the default producer, or queued when replyOnSuccess is set.
    */
   public void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument, boolean replyOnSuccess) throws CommException {
      IDataCursor cr = replyDocument.getCursor();
      IData envelope = (IData)IDataUtil.get(cr, "_env");
      IData envelopeCopy = null;
      if (envelope != null) {
         try {
            envelopeCopy = IDataUtil.deepClone(envelope);
         } catch (IOException ioe) {
            throw new CommException(ioe);
         }
      }

      if (_debug) {
         System.out.println("Dispatcher.doing reply ");
      }

      DispatcherMessage dm = this._populateControlData(requestDocumentEnvelope, replyDocumentName, null, replyDocument, null, "rep", false);
      // The destId header is set only when a destination was found in replyTo or pubId; without
      // one this method sends nothing and simply releases the cursor.
      Header destHdr = dm.getHeader("destId");
      if (destHdr != null) {
         if ("islocalpubid".equals(destHdr.getValue())) {
            InvokeState state = InvokeState.getCurrentState();
            // A local reply needs both an invoke state and its protocol info; when either is
            // missing, the reply is dropped silently.
            if (state != null) {
               ProtocolInfoIf pif = state.getProtocolInfoIf();
               if (pif != null) {
                  if (replyOnSuccess) {
                     ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
                     cpos.addDocument(state, dm, true, true, replyDocumentName);
                  } else {
                     try {
                        this._reqReplyHandler.unblockRequestorWithReply(dm);
                     } catch (RequestReplyException re) {
                        // A failure to unblock the requestor is only logged with the reply's
                        // document type; the caller is not told.
                        JournalLogger.logError(24, 98, dm.getType());
                     }
                  }
               }
            }
         } else {
            if (replyOnSuccess) {
               InvokeState state = InvokeState.getCurrentState();
               if (state != null) {
                  ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
                  cpos.addDocument(state, dm, false, true, replyDocumentName);
               }
            } else {
               this._defaultOutboundProducer.persist(dm.getMsgID(), 1L, dm);
            }

            // The envelope is restored only on this remote branch; the local branch leaves the
            // populated envelope in the reply document.
            if (envelopeCopy != null) {
               IDataUtil.put(cr, "_env", envelopeCopy);
            } else {
               IDataUtil.remove(cr, "_env");
            }
         }
      }

      cr.destroy();
   }

   /**
    * The handler sends the message through the chosen producer and waits up to the given wait for
    * a reply. The reply's data is returned, or null when no reply message comes back.
    */
   public IData publishAndWait(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait, boolean localPublish) throws CommException {
      IDataCursor cr = msg.getCursor();
      IData envelope = (IData)IDataUtil.get(cr, "_env");
      IData envelopeCopy = null;
      if (envelope != null) {
         try {
            envelopeCopy = IDataUtil.deepClone(envelope);
         } catch (IOException ioe) {
            throw new CommException(ioe);
         }
      }

      String cmd = destId != null && destId.length() >= 1 ? "dew" : "puw";
      DispatcherMessage dm = this._populateControlData(null, pubRecordName, msgId, msg, destId, cmd, localPublish);
      // The rmsg header names the expected reply document type and is set to null when no reply
      // type was given.
      dm.setHeader("rmsg", replyMsgName != null ? replyMsgName.getFullName() : null);
      // localPublish selects the local producer; otherwise the default broker producer carries the
      // request.
      DispatcherMessage rm = this._reqReplyHandler.publishAndWait(dm.getMsgID(), dm, !localPublish ? this._defaultOutboundProducer : this._localOutboundProducer, wait);
      if (envelopeCopy != null) {
         IDataUtil.put(cr, "_env", envelopeCopy);
      } else {
         IDataUtil.remove(cr, "_env");
      }

      cr.destroy();
      return rm == null ? null : (IData)rm.getData();
   }

   /**
    * Sends like publishAndWait but does not block here: the returned tag is later passed to
    * waitForReply to collect the answer.
    */
   public String publishReq(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait, boolean localPublish) throws CommException {
      IDataCursor cr = msg.getCursor();
      IData envelope = (IData)IDataUtil.get(cr, "_env");
      IData envelopeCopy = null;
      if (envelope != null) {
         try {
            envelopeCopy = IDataUtil.deepClone(envelope);
         } catch (IOException ioe) {
            throw new CommException(ioe);
         }
      }

      String cmd = destId != null && destId.length() >= 1 ? "dew" : "puw";
      DispatcherMessage dm = this._populateControlData(null, pubRecordName, msgId, msg, destId, cmd, localPublish);
      dm.setHeader("rmsg", replyMsgName != null ? replyMsgName.getFullName() : null);
      String tag = this._reqReplyHandler.publishReq(dm.getMsgID(), dm, !localPublish ? this._defaultOutboundProducer : this._localOutboundProducer, wait);
      if (envelopeCopy != null) {
         IDataUtil.put(cr, "_env", envelopeCopy);
      } else {
         IDataUtil.remove(cr, "_env");
      }

      cr.destroy();
      return tag;
   }

   public IData waitForReply(String tag) throws CommException {
      // A null reply message is returned to the caller as null rather than as an error.
      DispatcherMessage rm = this._reqReplyHandler.waitReply(tag);
      return rm == null ? null : (IData)rm.getData();
   }

   /**
    * Flushes the documents queued on the invoke state. Local replies unblock their requestors,
    * local publishes are persisted one by one, and all remote documents are batched into one
    * PublishOnSuccessDispatcherMessage. A null or empty queue does nothing.
    */
   public void publishOnSuccess(InvokeState state) throws CommException {
      Vector documents = state.getDocuments();
      if (documents != null && documents.size() != 0) {
         if (_debug) {
            System.out.println("Dispatcher.publishOnSuccess(...)");
         }

         try {
            PublishOnSuccessDispatcherMessage posdm = new PublishOnSuccessDispatcherMessage();
            Iterator iter = documents.iterator();

            DispatcherMessage dMesg;
            while(iter.hasNext()) {
               PublishOnSuccessMessage pubMesg = (PublishOnSuccessMessage)iter.next();
               dMesg = pubMesg.getDispatcherMessage();
               if (pubMesg.isLocalPublish()) {
                  if (pubMesg.isReply()) {
                     // A queued local reply is delivered only when the state still has protocol
                     // info; otherwise it is skipped.
                     ProtocolInfoIf pif = state.getProtocolInfoIf();
                     if (pif != null) {
                        this._reqReplyHandler.unblockRequestorWithReply(dMesg);
                     }
                  } else {
                     if (_debug) {
                        System.out.println("Dispatcher.doingLocalpublishOnSuccess ");
                     }

                     try {
                        this._localOutboundProducer.persist(dMesg.getMsgID(), 1L, dMesg);
                     } catch (PersistenceException pe) {
                        // A persistence failure on one local document is logged, and the loop goes
                        // on with the rest.
                        Server.logError(pe);
                     }
                  }
               } else {
                  posdm.addMessage(dMesg);
               }
            }

            // For example four queued documents with one local publish leave three in posdm, which
            // are persisted as a single message.
            if (posdm.getMessageCount() > 0) {
               if (this._publishOnSuccessProducer != null) {
                  if (_debug) {
                     System.out.println("Dispatcher.doingPublishOnSuccess to posstore");
                  }

                  this._publishOnSuccessProducer.persist(posdm.getMsgID(), 1L, posdm);
               } else {
                  if (_debug) {
                     System.out.println("Dispatcher.doingPublishOnSuccess to defaultstore");
                  }

                  this._defaultOutboundProducer.persist(posdm.getMsgID(), 1L, posdm);
               }
            }
         } catch (CommException ce) {
            throw ce;
         } catch (Exception e) {
            Server.logError(e);
         }

      }
   }

   /**
    * Passes a null msgId, so the message always gets a freshly generated UUID.
    */
   public DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData msg, String destId, String cmd, boolean localPublish) throws CommException, InvalidDocumentException {
      return this._populateControlData(requestDocumentEnvelope, pubRecordName, null, msg, destId, cmd, localPublish);
   }

   /**
    * Checks that the record is a publishable document type, validates the document and creates the
    * message with its command, id, type and data headers. It then fills the document's envelope
    * from the request envelope or invoke state. The lines below set destId, errorsTo, tag,
    * activation, business context, uuid and trackId, plus local-publish markers and the
    * persistence type header.
    */
   private DispatcherMessage _populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, String msgId, IData msg, String destId, String cmd, boolean localPublish) throws CommException, InvalidDocumentException {
      EventDescription eventDesp = BrokerEventCoder.getEventDescription(pubRecordName);
      if (eventDesp == null) {
         throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pubRecordName.getFullName());
      } else {
         // Validation runs before any header or envelope field is written, so a rejected document
         // is left unchanged.
         this.validate(pubRecordName, msg);
         if (msgId == null || msgId.length() == 0) {
            // Both null and empty ids are replaced, so later steps always see a non-empty msgId.
            msgId = UUID.generateFormatted();
         }

         String coderId = this._dm.getDispatcherMessageCoder().getCoderId();
         DispatcherMessage dm = new DispatcherMessage(coderId);
         dm.setHeader("command", cmd);
         if (_debug) {
            System.out.println("Dispatcher.populateControlData " + dm.getHeader("command"));
         }

         dm.setMsgID(msgId);
         dm.setType(pubRecordName.getFullName());
         dm.setData(msg);
         IData incomingEnvelope = null;
         InvokeState state = InvokeState.getCurrentState();
         String businessContext = null;
         String activation = null;
         EnvelopeData envelope_data = null;
         if (state != null) {
            if (state.getEnvelopeData() == null) {
               state.initializeEnvelopeData();
            }

            // The state's envelope data is initialized on first use and then copied, so the
            // updates below change only this copy.
            envelope_data = new EnvelopeData(state.getEnvelopeData());
         }

         // An explicit request envelope, passed only by reply, takes precedence over the incoming
         // envelope stored on the invoke state.
         incomingEnvelope = requestDocumentEnvelope;
         Integer tag = null;
         IDataCursor incomingEnvelopeCr;
         if (incomingEnvelope == null) {
            if (state != null) {
               incomingEnvelope = state.getIncomingMsgEnvelope();
            }
         } else {
            incomingEnvelopeCr = incomingEnvelope.getCursor();
            activation = IDataUtil.getString(incomingEnvelopeCr, "activation");
            if (envelope_data != null) {
               envelope_data.updateActivation(activation);
            }
         }

         if (incomingEnvelope != null) {
            if (_debug) {
               System.out.println("Dispatcher---> the incoming message envelope" + incomingEnvelope);
            }

            incomingEnvelopeCr = incomingEnvelope.getCursor();
            // A reply goes to the requestor's replyTo, or else back to its publisher
            if ("rep".equals(cmd)) {
               String replyTo = IDataUtil.getString(incomingEnvelopeCr, "replyTo");
               if (replyTo != null && replyTo.length() > 0) {
                  destId = replyTo;
               } else {
                  destId = IDataUtil.getString(incomingEnvelopeCr, "pubId");
               }
            }

            // Any tag in the incoming envelope is copied into the outgoing envelope further down.
            tag = (Integer)IDataUtil.get(incomingEnvelopeCr, "tag");
            incomingEnvelopeCr.destroy();
         }

         IDataCursor cr = msg.getCursor();
         IData envelope = (IData)IDataUtil.get(cr, "_env");
         // Inserting a new envelope here changes the caller's document, which is why callers
         // remove _env afterwards when it was absent.
         if (envelope == null) {
            envelope = IDataFactory.create();
            cr.insertAfter("_env", envelope);
         }

         cr.destroy();
         IDataCursor eCr = envelope.getCursor();
         String tmp;
         // A locale already present in the outgoing envelope overrides the state's context, and a
         // neutral context is replaced before its string form is stored; with no invoke state the
         // default context is used.
         if (state != null) {
            iContext ic = state.getIContext();
            tmp = IDataUtil.getString(eCr, "locale");
            if (tmp != null) {
               ic = new iContext(tmp);
            }

            if (ic.isNeutral()) {
               ic = new iContext("");
            }

            IDataUtil.put(eCr, "locale", ic.toString());
         } else {
            IDataUtil.put(eCr, "locale", iContext.getDefault().toString());
         }

         // The outgoing envelope's activation feeds the envelope data, and the value stored back
         // is that data's current activation id, not necessarily the one read.
         activation = IDataUtil.getString(eCr, "activation");
         if (envelope_data != null) {
            envelope_data.updateActivation(activation);
            activation = envelope_data.getCurrentActivationID();
            businessContext = envelope_data.createBusinessContext(state);
         }

         // destId goes both into the envelope and into the destId header that reply inspects.
         if (destId != null && destId.length() > 0) {
            IDataUtil.put(eCr, "destId", destId);
            dm.setHeader("destId", destId);
         }

         // errorsTo is defaulted to the default transport's client ID only for non-local,
         // non-waiting sends under a multi-transport producer, and only when the envelope has none
         // yet.
         if (!localPublish && !"puw".equals(cmd) && !"dew".equals(cmd)) {
            BrokerTransportFactory btf = (BrokerTransportFactory)this._dm.getTransportFactory();
            if (btf != null && btf.isProducerMultiTransport()) {
               tmp = IDataUtil.getString(eCr, "errorsTo");
               if (tmp == null || tmp.length() <= 0) {
                  BrokerTransport bt = btf.getDefaultTransport();
                  if (bt != null) {
                     tmp = bt.getClientID();
                     IDataUtil.put(eCr, "errorsTo", tmp);
                  }
               }
            }
         }

         if (tag != null) {
            IDataUtil.put(eCr, "tag", tag);
         }

         if (activation != null) {
            IDataUtil.put(eCr, "activation", activation);
         }

         if (businessContext != null) {
            IDataUtil.put(eCr, "businessContext", businessContext);
         }

         // uuid always takes the message id, while an existing trackId is kept; for example a
         // first publish with id X gets trackId X, but a forwarded document keeps its original
         // track.
         if (msgId != null) {
            IDataUtil.put(eCr, "uuid", msgId);
            tmp = IDataUtil.getString(eCr, "trackId");
            if (tmp == null || tmp.length() < 1) {
               IDataUtil.put(eCr, "trackId", msgId);
            }
         }

         // Since && binds tighter than ||, this holds for any local publish or for a reply
         // addressed to the local marker; such messages get the local headers, the marker pubId
         // and zero age.
         if (localPublish || "rep".equals(cmd) && "islocalpubid".equals(destId)) {
            dm.setHeader("lp", "1");
            dm.setHeader("TPT", "LOCAL");
            IDataUtil.put(eCr, "pubId", "islocalpubid");
            IDataUtil.put(eCr, "enqueueTime", new Date());
            IDataUtil.put(eCr, "recvTime", new Date());
            IDataUtil.put(eCr, "age", new Integer(0));
         }

         eCr.destroy();
         // PTYPE is "0" for volatile and "1" for guaranteed storage; any other storage type gets
         // no PTYPE header.
         if (eventDesp.getStorageType() == EventDescription.STORAGE_VOLATILE) {
            dm.setHeader("PTYPE", "0");
         } else if (eventDesp.getStorageType() == EventDescription.STORAGE_GUARANTEED) {
            dm.setHeader("PTYPE", "1");
         }

         return dm;
      }
   }

   /**
    * Validates the document against its namespace record according to the static setting, and
    * throws InvalidDocumentException when the record is missing or the document does not conform.
    */
   protected void validate(NSName pubRecordName, IData msg) throws InvalidDocumentException {
      // VALIDATE_NEVER skips validation entirely, including the check that the record exists.
      if (_validateSetting != VALIDATE_NEVER) {
         NSRecord pubRecord = (NSRecord)this._nameSpace.getNode(pubRecordName);
         if (pubRecord == null) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pubRecordName.getFullName());
         } else if (_validateSetting != VALIDATE_PER_DOC || pubRecord.isClientValidation()) {
            Validator validator = Validator.create(msg, pubRecord);
            validator.setNamespace(this._nameSpace);
            // Validation stops at the first error, so the exception message reports a single
            // problem.
            validator.setMaximumErrors(1);

            try {
               IData result = validator.validate();
               IDataCursor rdc = result.getCursor();
               if (rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
                  Object[] args = new Object[]{pubRecordName, ValidationServiceImpl.formatResults(result)};
                  throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
               }

               rdc.destroy();
            } catch (WMDocumentException e) {
               if (_debug) {
                  System.out.println("Exception while validation outgoing message " + e);
                  e.printStackTrace();
               }

               JournalLogger.logDebug(8, 98, e);
               // Parsing or structure errors from the validator are wrapped, so callers only deal
               // with InvalidDocumentException.
               throw new InvalidDocumentException(e);
            }
         }
      }
   }

   /**
    * Gives subclasses the broker producer created in init; it returns null before init has run.
    */
   protected Producer getDefaultOutboundProducer() {
      return this._defaultOutboundProducer;
   }
}
