package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;

import java.io.File;

/**
 * Facade for dispatcher.
 * 
 */
public final class DispatchFacade {
    
    /**
     * Null until init() succeeds with pub/sub licensed. The public operations reach it only after
     * the _initialized check.
     */
    private static IDispatcherManager _dm;
    private static Configurator _configurator;
    private static final boolean _debug = false;
    
    /** Specification of BROKER as target transport */
    public static final String BROKER = "BROKER";
    
    /**
     * Specification of LOCAL as target transport.
     */
    public static final String LOCAL = "LOCAL";
    
    public static final String TRANSPORT_KEY = "TPT";
    
    /**
     * Set true only at the end of start(). Calls made after init() but before start() are
     * therefore rejected as not initialized.
     */
    private static boolean _initialized;

    // No need for an instance
    private DispatchFacade() {
    }
    
    /**
     * Initiates the dispatcher services of publish and deliver.
     * 
     * @throws CommException
     */
    public static void init() throws CommException {
        // A null path makes init use dispatch.cnf in the server configuration directory.
        init(null);
    }
    
    /**
     * Initiates the dispatcher services of publish and deliver.
     * 
     * @throws CommException
     */
    public static void init(String configFile) throws CommException {
        // Without a pub/sub license, init and start both return silently. _initialized stays
        // false, so every publish or deliver call throws DISPATCHER_NOT_INITIALIZED.
        if ( !KeyInfo.getISComponentInfo().isPubSubLicensed() ) return;
        
        try {
        	try {
        		Configurator.init(configFile == null
        				? Server.getConfDir().getPath() + File.separatorChar + "dispatch.cnf" : configFile);
        		// Store migration runs only after the configuration is loaded, because it depends
        		// on it.
        		MigrationPersistenceManager.migrate();
        	} catch (PersistenceException pse) {
        		JournalLogger.logCritical(9998, 25, pse);
     			_initialized = false;
        		// This CommException is thrown inside the outer try, so the outer handler catches
        		// it, logs it again and rewraps it.
        		throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_INIT_DISPATCHER,
       					"", pse.getMessage());         		
        	}

        	// The manager type depends on exactly-once support. On the default path, a migrating
        	// state of 3 is reset to 0 before the manager is created.
        	if (Configurator.isExactlyOnceSupported()) {
        		_dm = DispatcherManager.create("EXACTLY_ONCE");
            } else {
            	if (Configurator.getMigratingState() == 3) {
            		Configurator.setMigratingState(0);
            	} 

                _dm = DispatcherManager.create("DEFAULT");
            }
            
	        // Triggers and joins are initialized before the outbound dispatcher they serve.
	        TriggerManager.init();
			JoinManager.init();
	
			IOutboundDispatcher od = _dm.getOutboundDispatcher();
			od.init();
			
			JournalLogger.logInfo(32, 25);
		} catch (Exception e) {
	        Server.logError(e);
 			_initialized = false;
			JournalLogger.logError(45, 98, e);
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_INIT_DISPATCHER,
					"", e.toString());
		}
    }
    
    /**
     * Start the dispatcher services.
     * 
     * @throws CommException
     */
    public static void start() throws CommException {
        if ( !KeyInfo.getISComponentInfo().isPubSubLicensed() ) return;
        
        // Order: triggers, outbound dispatcher, persistence, comms. If any step throws,
        // _initialized stays false and publishing remains rejected.
        TriggerManager.start();
        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        od.start();
        PersistenceManager.startAll();
        CommsFactory.start();
		_initialized = true;
		JournalLogger.logInfo(36, 25);
    }
    
    /**
     * Stops the dispatcher services of publish and deliver.
     * 
     * @throws CommException
     */
    public static void shutDown() throws CommException {
        try {
        	/*
        	 * Shutdown the configurator first
        	 */
        	Configurator configurator = _configurator;
         	// The configurator is shut down first and unconditionally. The remaining services are
         	// shut down only if start() completed.
         	Configurator.shutDown();
			if ( _initialized) {
			    /*
			     * Shutdown triggers and join
	         	 */
	            TriggerManager.shutDown();
		        JoinManager.shutDown();
				// Triggers and joins stop before the outbound dispatcher, comms and persistence
				// they use.
				_dm.getOutboundDispatcher().shutdown();
				CommsFactory.shutdown();
				PersistenceManager.shutDown();
				JournalLogger.logInfo(33, 25);
			}
        } catch (Exception e) {
  			JournalLogger.logError(34, 25, e);
        	JournalLogger.logDebug(9998, 98, e);
            throw new CommException(e);
        }
    }
    
    /**
     * Publishes a document/event to the broker or dispatcher, uniquely
     * identifies document/event type which is constructed from the
     * name parameter.  The msg is then routed to all appropriate
     * triggers.
     *
     * @param  name                         Fully qualified name of document or event.
     * @param  msg                          Document cached from the service pipeline.
     * @param  isLocalPublish               Whether it should be delivered locally or to the broker
     *
     * @exception CommException
     */
    public static void publish(NSName name, IData msg, boolean isLocalPublish) throws CommException {
        publish( name, null, msg, isLocalPublish, false );
    }
    
    /**
     * Publish with an optional messageID.
     */
    public static void publish(NSName name, String msgId, IData msg, boolean isLocalPublish) throws CommException {
        publish( name, msgId, msg, isLocalPublish, false );
    }
    
    /**
     * Publishes a document/event to the broker or dispatcher, uniquely
     * identifies document/event type which is constructed from the
     * name parameter.  The msg is then routed to all appropriate
     * triggers.
     *
     * @param  name                         Fully qualified name of document or event.
     * @param  msg                          Document cached from the service pipeline.
     * @param  publishOnSuccess      Whether it should be delivered only after the thread completes execution
     *
     * @exception CommException
     */
    public static void publish(NSName name, IData msg, boolean isLocalPublish, boolean publishOnSuccess) throws CommException {
        publish( name, null, msg, isLocalPublish, publishOnSuccess );
    }
    
    private static void publish( NSName name, String msgId, IData msg, boolean isLocalPublish, boolean publishOnSuccess ) throws CommException {
        // Shared by all publish overloads. A null msgId means none was supplied.
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        // Without a configured broker, a broker publish silently becomes a local publish.
        if (!Configurator.isBrokerConfigured()) {
            isLocalPublish = true;
        }
        // Broker publishes of a document whose broker type name starts with "wm::offline::" are
        // refused. Non-record nodes and documents without a broker type name pass through.
        if (!isLocalPublish) {
            NSNode node = Namespace.current().getNode(name);
            if ( node instanceof NSRecord ) {
                EventDescription ed = ((NSRecord)node).getEventDescription();
                if ( ed != null && ed.getBrokerEventTypeName() != null ) {
                    String edName = ed.getBrokerEventTypeName().toString();
                    if ( edName.startsWith("wm::offline::") ) {
                        throw new CommException( DispatchExceptionBundle.class, DispatchExceptionBundle.SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER,
                                "", name.toString() );
                    }
                }
            }
        }
        // A null destination makes this a publish rather than a deliver.
        _dm.getOutboundDispatcher().publish(name, msgId, msg, null, isLocalPublish, publishOnSuccess);
    }
    
    /**
     * Delivers a document through the broker to the client
     * identified via the destination id.
     *
     * @param  name                         Fully qualified name of the document.
     * @param  msg                          Document cached from the service pipeline.
     * @param  destId                       Id of messaging client to deliver to
     *
     * @exception CommException
     */
    public static void deliver(NSName name, IData msg, String destId) throws CommException {
        deliver( name, msg, destId, false );
    }
    
    /**
     * Deliver with an optional messageID.
     */
    public static void deliver(NSName name, String msgId, IData msg, String destId) throws CommException {
        deliver( name, msgId, msg, destId, false );
    }
    
    /**
     * Delivers a document through the broker to the client
     * identified via the destination id.
     *
     * @param  name                         Fully qualified name of the document.
     * @param  msg                          Document cached from the service pipeline.
     * @param  destId                       Id of messaging client to deliver to
     * @param  deliverOnSuccess      Whether deliver should be delayed till thread execution
     *
     * @exception CommException
     */
    public static void deliver(NSName name, IData msg, String destId, boolean deliverOnSuccess) throws CommException {
        deliver( name, null, msg, destId, deliverOnSuccess );
    }
    
    /**
     * Deliver and Deliver with an optional messageID.
     */
    public static void deliver(NSName name, String msgId, IData msg, String destId, boolean deliverOnSuccess) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        // Unlike publish, deliver has no local fallback and fails when no broker is configured.
        if (!Configurator.isBrokerConfigured()) {
            Object[] args = {"Broker", "Deliver"};
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER,
    					"", args);
        }
        // A deliver is a broker publish with a destination id; isLocalPublish is always false
        // here.
        _dm.getOutboundDispatcher().publish(name, msgId, msg, destId, false, deliverOnSuccess);
    }
    
    /*
     * RPC that saves a reply document to the broker or local store
     * The destination broker or store is identified through the routing header stored in the envelope 
     *
     * @param requestDocumentEnvelope The request document envelope that has a routing header
     * @param replyDocumentName Fully qualified reply document name
     * @param replyDocument reply document
     *
     * @exception CommException
     */

    public static void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument) throws CommException {
        reply(requestDocumentEnvelope, replyDocumentName, replyDocument, false);
    }
    
    /*
     * RPC that saves a reply document to the broker or local store
     * The destination broker or store is identified through the routing header stored in the envelope 
     *
     * @param requestDocumentEnvelope The request document envelope that has a routing header
     * @param replyDocumentName Fully qualified reply document name
     * @param replyDocument reply document
     * @param replyOnSuccess Whether reply should be delayed till thread execution
     * 
     * @exception CommException
     */

    public static void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument, boolean replyOnSuccess) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        // There is no broker check here; the routing header in the request envelope selects the
        // broker or local store.
        _dm.getOutboundDispatcher().reply(requestDocumentEnvelope, replyDocumentName, replyDocument, replyOnSuccess);

    }
    
    /**
     * Publishes a document/event to the broker or dispatcher, uniquely
     * identifies document/event type which is constructed from the
     * name parameter.  The msg is then routed to all appropriate
     * triggers.
     *
     * @param  name                         Fully qualified name of document or event.
     * @param  msg                          Document cached from the service pipeline.
     * @param  replyMsgName             fully qualified name of the reply message
     * @param  wait                         How long to wait for a reply
     * @param  isLocalPublish                 Whether it should be delivered locally or to the broker
     *
     * @return  The result of the reply
     * @exception CommException
     */
    public static IData publishAndWait(NSName name, IData msg, NSName replyMsgName, long wait, boolean isLocalPublish) throws CommException {
        return publishAndWait( name, null, msg, replyMsgName, wait, isLocalPublish );
    }
    
    /**
     * Publish and wait with an optional messageID.
     */
    public static IData publishAndWait(NSName name, String msgId, IData msg, NSName replyMsgName, long wait, boolean isLocalPublish) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        // Falls back to a local publish without a broker, as publish does.
        if (!Configurator.isBrokerConfigured()) {
            isLocalPublish = true;
        }
        return _dm.getOutboundDispatcher().publishAndWait(name, msgId, msg, null, replyMsgName, wait, isLocalPublish);
    }
    
    /**
     * Send a synchronous publish request
     * 
     * @param name the name of the published document
     * @param msg the document content
     * @param replyMsgName name of the document that holds the reply
     * @param wait time to wait for reply in milliseconds
     * @param isLocalPublish Whether it should be delivered locally or to the broker
     * @return the document id in string format
     * @throws CommException
     */
    public static String publishReq(NSName name, IData msg, NSName replyMsgName, long wait, boolean isLocalPublish) throws CommException {
        return publishReq( name, null, msg, replyMsgName, wait, isLocalPublish );
    }
        
    /**
     * Send a synchronous publish request with an optional messageID
     */
    public static String publishReq(NSName name, String msgId, IData msg, NSName replyMsgName, long wait, boolean isLocalPublish) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        if (!Configurator.isBrokerConfigured()) {
            isLocalPublish = true;
        }
        // Returns a document id for the caller to pass later as the tag to waitForReply.
        return _dm.getOutboundDispatcher().publishReq(name, msgId, msg, null, replyMsgName, wait, isLocalPublish);
    }
    
    /**
     * Delivers a document through the broker to the client identified
     * via the destination id and waits for the reply.  Returns the reply, if any.
     *
     * @param  name                         Fully qualified name of the document.
     * @param  msg                          Document cached from the service pipeline.
     * @param  destId                       Id of messaging client to deliver to
     * @param replyMsgName   name of the document that holds the reply
     * @param wait                         How long to wait for a reply
     *
     * @return  The result of the reply
     * @exception CommException
     */
    public static IData deliverAndWait(NSName name, IData msg, String destId, NSName replyMsgName, long wait) throws CommException {
        return deliverAndWait( name, null, msg, destId, replyMsgName, wait );
    }
    
    /**
     * Deliver and wait with an optional messageID.
     */
    public static IData deliverAndWait(NSName name, String msgId, IData msg, String destId, NSName replyMsgName, long wait) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        // Requires a broker; there is no local fallback for directed requests.
        if (!Configurator.isBrokerConfigured()) {
            Object[] args = {"Broker", "DeliverAndWait"};
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER,
    					"", args);
        }
        // Deliver-and-wait is publishAndWait with a destination id and no local option.
        return _dm.getOutboundDispatcher().publishAndWait(name, msgId, msg, destId, replyMsgName, wait, false);
    }

    /**
     * Send a synchronous RPC request
     * 
     * @param name
     * @param msg Document content
     * @param destId the id of the client to deliver to
     * @param replyMsgName the name of the document that holds the reply
     * @param wait time to wait in milliseconds
     * @return the document id in string format
     * @throws CommException
     */
    public static String deliverReq(NSName name, IData msg, String destId, NSName replyMsgName, long wait) throws CommException {
    	return deliverReq( name, null, msg, destId, replyMsgName, wait );
    }
    
    /**
     * Deliver request with an optional messageID
     * 
     */
    public static String deliverReq(NSName name, String msgId, IData msg, String destId, NSName replyMsgName, long wait) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
        if (!Configurator.isBrokerConfigured()) {
            Object[] args = {"Broker", "DeliverAndWait"};
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER,
					 "", args);
        }
   	    // Same as publishReq but directed at destId, and always through the broker.
   	    return _dm.getOutboundDispatcher().publishReq(name, msgId, msg, destId, replyMsgName, wait, false);
    }
    
    /**
     * Wait for a synchronous reply
     * 
     * @param tag
     * @return the reply document
     * @throws CommException
     */
   public static IData waitForReply(String tag) throws CommException {
        if (!_initialized) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,
	       					"", "");         		
        }
       return _dm.getOutboundDispatcher().waitForReply(tag);
    }
}
