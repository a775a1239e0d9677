/*
 * Runs a trigger's service over one batch of JMS messages and then settles the batch by
 * acknowledging it, recovering it, or leaving it to a transaction. processMessages drives three
 * stages and tracks their outcome in two flags, shouldProcess and shouldAck. preprocess sets up
 * the thread's invoke state, decodes the messages, drops duplicates and over-limit deliveries, and
 * starts a transaction when the alias is transacted. process hands the decoded messages to the
 * trigger. postprocess updates the in-doubt history and acks or recovers non-transacted sessions.
 * In transacted mode startTx registers this task as the JMS invoke state's listener, so
 * serviceSucceeded and serviceFailed end the transaction instead. The static settings are read
 * once at class load and are shared by every task.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.WmMessage;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JMSRetrievalFailureEvent;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * One instance holds one batch from one session; extending the completion listener lets a
 * transacted service run report back to this task.
 */
class ExecutionTask extends ServiceCompletionJMSListener {
	
	/**
	 * Delivery count limit used by checkMaxDelivery; a value of 0 or less disables the check. With
	 * the default 100, a delivery count of 101 is rejected and 100 passes.
	 */
	private static final int _maxDeliveryCount; 
	
	static{
		_maxDeliveryCount = Config.getIntProperty(100, "watt.server.jms.trigger.maxDeliveryCount");
	}
	
    /**
     * When true, setup reuses the trigger's server session instead of building a new one per batch
     * from the trigger name and message ID.
     */
    private static boolean _reuseSession = Config.getBooleanProperty(false, "watt.server.jms.trigger.reuseSession");
    
    /**
     * Gates the failure events sent for general exceptions: in pre-processing, in processing, and
     * for non-transient transacted failures.
     */
    private static final boolean _raiseEventOnException = Config.getBooleanProperty(true, "watt.server.jms.trigger.raiseEventOnException");
    
    /**
     * Gates the failure events sent for ISRuntimeException paths and for messages rejected by the
     * delivery limit.
     */
    private static final boolean _raiseEventOnRetryFailure = Config.getBooleanProperty(true, "watt.server.jms.trigger.raiseEventOnRetryFailure");
    
    /**
     * Fully qualified error class names; serviceFailed treats an exact match of the failed
     * service's $errorType as a transient error. The static block guarantees the list is never
     * null or empty.
     */
    protected static String[] _allowRollbackList;
    
    private MessageCoder _decoder;
    
    /**
     * Shared resolver used both to screen duplicates in checkForDuplicates and to mark messages
     * complete in ackInDoubtResolver.
     */
    private static RedeliveryCountInDoubtResolver _inDoubtResolver;
    
    //protected static ART Transaction Bridge
	protected static ISARTTransactionBridge _isArtBridge;
    
    /** Reads the rollback list and looks up the in-doubt resolver and the transaction bridge.
     */
    static {
        // Read from the JVM system properties. The split treats a comma, with or without one
        // following whitespace character, as the separator, so "a, b,c" becomes a, b and c.
        String allowRollback = System.getProperty("watt.server.jms.trigger.tx.allowRollbackList");
        if (allowRollback != null && allowRollback.length() > 0) {
            // Split the list using regex
            // Entries are separated by a comma, optionally followed by a whitespace character
            _allowRollbackList = allowRollback.split(",\\s|,");
        }
        // Also catches input that splits into nothing: "," yields an empty array because split
        // drops trailing empty strings, so the defaults are used.
        if (_allowRollbackList == null || _allowRollbackList.length < 1) {
            //Atleast protect the default values
            _allowRollbackList = new String[] { 
            		"com.wm.app.b2b.server.ISRuntimeException", 
            		"com.wm.pkg.art.error.DetailedSystemException", 
            		"com.wm.app.b2b.server.jms.ResourceUnavailableException"};
        }
        
        _inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance();
        
		_isArtBridge = ISARTTransactionBridge.getInstance();
    }
    
    /** ConnectionAlias this task fetched messages from */
    protected ConnectionAlias _alias;
    
    /** array of JMS messages to process */
    protected Message[] _messages;
    
    /** decoded messages to process */
    protected JMSMessage[] _jmsMessages = null;
    
    /** trigger to run service */
    protected  JMSTrigger _trigger;
    
    /** index of JMS destination */
    protected int _destinationIndex;
    
    /** the session object for acks */
    protected Session _session;
    
    /**
     * Taken from the invoke state that setup creates; it carries the trigger and, when the message
     * has a reply-to, the reply context.
     */
    protected JMSInvokeState _jmsState;
   
    /** creates a new Execution Task for the given messages.  These messages came
     *  from the given connection alias, and will be fired against the given trigger.
     *  The message type will be set based on the destination index.
     */
    protected ExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger,  int destinationIndex, Session session) {
        _alias = alias;
        _messages = messages;        
        _trigger = trigger;
        _session = session;
        _destinationIndex = destinationIndex;
        // The coder is captured once per task; preprocess and the failure-event path both decode
        // with it.
        _decoder = trigger.getMessageCoder();
    }
    
    
    /** Runs preprocess, process and postprocess on the messages of this task, in that order.
     *  Nothing is done if there are no messages.
     */
    public final void processMessages() {
        // An empty or null batch is neither processed nor acknowledged.
        if (_messages == null || _messages.length <1)
        	return;
        
        // shouldAck is handed to postprocess; false leads to a session recover for persistent
        // messages in a non-auto-acknowledge session. shouldProcess stops process from running
        // after any pre-processing failure.
        boolean shouldAck = true;
        boolean shouldProcess = true;
        
        String triggerString = _trigger.getName();
        
        try {
            _jmsMessages = preprocess(_messages);     
            // When every message was filtered out, nothing is processed, but the session's work
            // still has to be finished. A local transacted session is committed so the consumed
            // messages are not delivered again; for XA the transaction manager commits and then
            // cleans up.
            if (_jmsMessages == null || _jmsMessages.length < 1) {
                shouldAck = true;
                shouldProcess = false;
                if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_LOCAL) {
                	_session.commit(); 
                	JournalLogger.logDebugPlus(5, 45, 134, triggerString);
                } else if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA){  
					WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
					tm.commit();
					tm.cleanup();
                }
            }
        } catch (JMSCoderException jmsce) {
            // A decoding failure suspends the trigger with the cause and withholds the ack.
            JournalLogger.logCritical(89, 134, triggerString, jmsce);
            shouldAck = false;
            shouldProcess = false;   
            _trigger.suspendTrigger(jmsce);               
        } catch (ISRuntimeException rte) {
            JournalLogger.logError(41, 134, triggerString, rte);
            // handlePreProcessingRTE returns false when the redelivery failure action is 1, which
            // suspends the trigger and holds the ack. Otherwise it raises events and returns true,
            // so the batch is acknowledged.
            shouldAck = handlePreProcessingRTE(_messages, rte);
            shouldProcess = false;
        } catch (OutOfMemoryError oome) {
            // Out of memory leaves the batch unacknowledged and unprocessed, with no events
            // raised.
            JournalLogger.logError(41, 134, triggerString, oome);
            shouldAck = false;
            shouldProcess = false;
        } catch (Throwable ex) {
            JournalLogger.logError(41, 134, triggerString, ex);
            // Any other pre-processing failure acknowledges the batch after the failure events, so
            // these messages are not retried.
            shouldAck = true;
            shouldProcess = false;
            handlePreProcessingException(_messages, ex);
        }
        
        boolean isKilled = false;
        
        if (shouldProcess && _jmsMessages != null) {            
            try {
                process(_jmsMessages);
            } catch (RetryInterruptedException rie) {
                //the retry was interrupted; nothing is logged here
                shouldAck = false;
            } catch (ISRuntimeException rte) {
                JournalLogger.logError(42, 134, triggerString, rte);
                // In transacted mode this returns false without raising events, leaving the
                // outcome to the transaction.
                shouldAck = handleProcessingRTE(_jmsMessages, rte);
            } catch (OutOfMemoryError oome) {
                JournalLogger.logError(42, 134, triggerString, oome);
                // handleProcessingOOME pauses three seconds and always returns false.
                shouldAck = handleProcessingOOME(_jmsMessages);
            } catch (Throwable ex) {
                JournalLogger.logError(42, 134, triggerString, ex);
                shouldAck = true;
                handleProcessingException(_jmsMessages, ex);  
                //find out if lifecycle handler marked this event as killed
                isKilled = LifecycleManager.getLifecycleHandler().isKilled();
            }
        }
        
        try {
            // postprocess runs on every path, including after a failed preprocess where
            // _jmsMessages may be null. Its own failures are only logged.
            postprocess(_messages, _jmsMessages, shouldAck);     
        } catch (Throwable t) {
            JournalLogger.logError(43, 134, triggerString, t);
        }
        
        //since this was a killed event, the trigger is stopped
        if (isKilled && !_trigger.allowsConcurrent()) {
            try {
                // Only triggers that do not allow concurrent execution are stopped; concurrent
                // ones keep running.
                _trigger.stopTrigger(true);
            } catch (Exception e) {
                JournalLogger.logError(9998, 134, e);
            }
        }
    }
    
    /** sets up the InvokeState for this Thread.  Also sets the current
     *  user on the Session.
     */
    protected void setup(Message message) {
        ServerThread svr_thread;
        InvokeState iState = null;
        com.wm.app.b2b.server.Session serverSession = null;
        
        // The cast requires the task to run on a ServerThread; any other thread throws
        // ClassCastException here.
        svr_thread = (ServerThread) Thread.currentThread();
        
        // A fresh InvokeState replaces whatever the thread held before, so no user, session or
        // retry settings carry over between batches.
        iState = new InvokeState();
        svr_thread.setInvokeState(iState);
        
        // The service runs as the trigger's configured execute user.
        iState.setUser(new User(_trigger.getExecuteUser()));
                
        String subprotocol = null;
        if(_alias instanceof JNDIConnectionAlias){
        	subprotocol = "jndi";
        }else{
        	subprotocol = "native";
        }
        JMSProtocolInfoIf protocolInfo = new JMSProtocolInfoIf(message, _trigger, _destinationIndex, subprotocol);
        iState.setProtocolInfoIf(protocolInfo);
        
        // Retry count and delay come from the trigger only when not transacted; transacted runs
        // keep the InvokeState defaults.
        if(!isTransacted()){
	        int retryCount = _trigger.getMaxDeliveryAttempts();        
	        iState.setRetryCount(retryCount);
	        long retryDelay = _trigger.getRedeliveryDelay();
	        iState.setRetryDelay(retryDelay);
        }
        
        iState.setFromTrigger(true);
        
        if (_reuseSession) {
            serverSession = _trigger.getServerSession();           
        } else {
            String name;
            try {
                // For trigger "t1" and message ID "ID:5" the session name is "t1ID:5"; if the ID
                // cannot be read, the trigger name alone is used.
                name = _trigger.getName() + message.getJMSMessageID();
            } catch (JMSException jmse) {
                name = _trigger.getName();
            }
            serverSession = new com.wm.app.b2b.server.Session(name, 0L, _trigger.getName());
        }
               
        iState.setSession(serverSession);
        
        // Because preprocess calls setup with the first message only, the whole batch shares this
        // invoke state and the first message's reply context.
        _jmsState = iState.getJMSInvokeState();
        _jmsState.setJMSTrigger(_trigger);
        setupJMSReply(message, _jmsState);            
    }
    
    private void setupJMSReply(Message message, JMSInvokeState jmsState) {
        try {
            // A reply context is created only when the message has a reply-to destination.
            Destination replyTo = message.getJMSReplyTo();
            if (replyTo != null) {
                // The correlation ID prefers the "uuid" string property and falls back to the JMS
                // message ID when that property is null or empty.
                String correlationID = message.getStringProperty("uuid");
                if (correlationID == null || correlationID.length() < 1)
                    correlationID = message.getJMSMessageID();
                
                jmsState.setReplyContext(new ReplyContext(_alias, _session, replyTo, correlationID));
            }
        } catch (Exception ex) {
            // A failure is logged and swallowed, so the service still runs, just without a reply
            // context.
            JournalLogger.logError(44, 134, _trigger.getName(), ex);
        }
    }
    
    /** called before the given messages are processed within the current Thread.
     *  <p>
     *  Decodes the messages and drops duplicates and messages over the delivery limit.
     *  Returns null if no message is left.
     */
    protected JMSMessage[] preprocess(Message[] messages) throws JMSCoderException, ISRuntimeException, Exception { 
        JMSMessage[] jmsList = null;
        // Setup must happen before decoding; the transaction started at the end relies on the
        // invoke state created here.
        setup(messages[0]);
        
        // With batch size 1, only the first message is decoded and checked; a rejected message
        // leaves jmsList null.
        if (_trigger.getBatchSize() == 1) {
            JMSMessage msg = _decoder.fromMessage(messages[0], _trigger.shouldIncludeOriginalMessage());
            // The type embeds the destination index; index 2 gives "JMS:2".
            msg.setType("JMS:" + _destinationIndex);
            // The duplicate check runs first, and the delivery limit is checked only for
            // non-duplicates because && short-circuits, so the limit event is raised only for
            // those.
            if (checkForDuplicates(msg) && checkMaxDelivery(msg))
                jmsList = new JMSMessage[] {msg};
        }
        else if (messages[0] instanceof WmMessage) {
            // Process and collect the messages with errors                
            ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();
            // For this provider, rejected messages are remembered so they can be acknowledged one
            // by one.
            ArrayList<WmMessage> errorArray = new ArrayList<WmMessage>();
            for (int i = 0; i < messages.length; i++) {
                JMSMessage msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
                msg.setType("JMS:" + _destinationIndex);
                if (checkForDuplicates(msg) && checkMaxDelivery(msg))
                    successArray.add(msg);
                else
                    errorArray.add((WmMessage)messages[i]);
            }
            
            // Explicit acks are sent only when some messages survive. If every message is
            // rejected, jmsList stays null and processMessages handles the batch as empty.
            if (!successArray.isEmpty()) {
                if (!errorArray.isEmpty()) {
                    // Now explicitly acknowledge each message with errors
                    for (int i = 0; i < errorArray.size(); i++) {
                        errorArray.get(i).explicitAcknowledge();
                    }
                }
                jmsList = new JMSMessage[successArray.size()];
                successArray.toArray(jmsList);
            }
        } else {            
            // For other providers, rejected messages are simply left out of the list; they are
            // covered by the batch-level acknowledgement or commit.
            ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();
            for (int i = 0; i < messages.length; i++) {
                JMSMessage msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
                msg.setType("JMS:" + _destinationIndex);
                if (checkForDuplicates(msg) && checkMaxDelivery(msg))
                    successArray.add(msg);
            }
            
            if (!successArray.isEmpty()) {
                jmsList = new JMSMessage[successArray.size()];
                successArray.toArray(jmsList);
            }
        }
        //If the trigger has been enabled to process messages in a transaction, start the ARTDB / XA one
        if (isTransacted() && jmsList != null && jmsList.length > 0) {
        	// startTx is reached only when something is left to process, so an all-rejected batch
        	// never begins a transaction here.
        	startTx();
        }
        return jmsList;
    }
    
    /** called to run the trigger against the decoded messages.
     */
    protected void process(JMSMessage[] jmsMessage) throws Exception, ISRuntimeException { 
        // Any exception propagates unchanged to the catch blocks in processMessages, which choose
        // the ack outcome.
        _trigger.processMessage(jmsMessage);
    }
    
    /** called to perform standard acknowledgement.  If ack is true, or the message is not
     *  PERSISTENT, the message is acknowledged.  Otherwise, the session is recovered for
     *  processing later.
     *  <p>
     *  Nothing is done for transacted or auto acknowledge sessions.
     */
    protected void postprocess(Message[] msg, JMSMessage[] jmsMessages, boolean ack) throws JMSSubsystemException, JMSException { 
        // Transacted sessions are finished by serviceSucceeded, serviceFailed or the commit in
        // processMessages, not here.
        if (isTransacted()) {
            return;
        }
        
        // History is updated before the session is acked or recovered; a null jmsMessages, as
        // after a pre-processing failure, skips it.
        completeInDoubtResolver(jmsMessages, ack);
        
        if (!isAutoAcknowledge()) {    
            // A non-persistent batch is acknowledged even when ack is false; only a persistent one
            // is recovered for redelivery.
            if (!ack && isPersistent()) {
                _session.recover();
                JournalLogger.logError(46, 134, _trigger.getName());
            } else {
                // In CLIENT_ACKNOWLEDGE mode, acknowledging one message acknowledges every message
                // the session has consumed, so the first message stands for the batch.
                msg[0].acknowledge();
                JournalLogger.logDebugPlus(5, 45, 134, _trigger.getName());
            }
        }
    }
    
    private void completeInDoubtResolver(JMSMessage[] jmsMessages, boolean ack) {
        
        // Nothing is done without in-doubt detection, and only triggers that keep message history
        // update the table.
        if (jmsMessages != null && _trigger.getInDoubtDetection()) {            
            if (_trigger.getResolveWithHistory()) { //in this case, we maintain the table, so must do operations
                if (ack) {
                    try {
                        ackInDoubtResolver(jmsMessages);
                    } catch (Exception ex) {
                        JournalLogger.logError(84, 134, ex);
                    }
                } else { //if something internal went wrong, then we delete the entry
                         //since it is not appropriate to mark it as complete
                    try {
                        removeInDoubtResolverEntry(jmsMessages);
                    } catch (Exception ex) {
                        JournalLogger.logError(85, 134, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Each message is marked complete with an expiry of now plus the trigger's history TTL. For
     * example, a TTL of 60000 at time T stores T+60000 as a decimal string; a new map is built per
     * message.
     */
    private void ackInDoubtResolver(IMessage[] msg) throws InDoubtException {
        for (int i = 0 ; i < msg.length ; i++) {
            HashMap<String, String> information = new HashMap<String, String>();
            information.put("TRIG_NAME", _trigger.getUniqueId());
            information.put("TRIG_DISP_NAME", _trigger.getName());
            long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
            information.put("EXP_TIME",  String.valueOf(expTime));

            _inDoubtResolver.markComplete(msg[i], information);
        }
    }
    
    private void removeInDoubtResolverEntry(JMSMessage[] jmsMessages) throws SQLException, InDoubtException {
        // Entries are deleted per message by trigger unique ID and message ID; a failure stops the
        // loop, and later entries are left in place.
        MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
        
        for (int i = 0 ; i < jmsMessages.length ; i++) {
            jdbcHandler.deleteUUID(_trigger.getUniqueId(), jmsMessages[i].getMsgID());
        }
    }
    
    /**
	 * Begins a transaction using the {@link WmTransactionManager} if none is active.
	 * <p>
	 * This method also registers the session in the {@link TransactedSessionMap}
	 * of the {@link JMSInvokeState}
	 * </p>
	 * 
	 * @throws Exception
	 */
    private void startTx() throws Exception {
    	Transaction transaction = null;
		try {
			// The transaction manager is bound to this alias by name before the current
			// transaction is looked up.
			TransactionManager tm = _isArtBridge
					.getARTTransactionManager();

			// bind the transaction manager to this alias
			((WmTransactionManager) tm).setXRID(_alias.getName());
			transaction = tm.getTransaction();

			// A new transaction is begun only when the thread has none; otherwise the existing one
			// is joined.
			if (transaction == null) {
				JournalLogger.logDebugPlus(5, 55, 134, _trigger.getName());
				tm.begin();
				transaction = tm.getTransaction();
			}

			JMSInvokeState jmsState = InvokeState.getCurrentState()
					.getJMSInvokeState();
			// Registers this task as the listener, whose overridden serviceSucceeded and
			// serviceFailed end the transaction.
			jmsState.setListener(this);

			TransactedSessionMap sessionMap = jmsState
					.getTransactedSessionMap();
			// The session map key is the trigger's alias name, with "_MULTISEND_TRIGGER" appended
			// for XA multisend aliases; alias "A" gives "A_MULTISEND_TRIGGER" or "A". The cast
			// requires a TransactedSession.
			String key = _alias.isXAMultisend() ? _trigger.getAliasName()
					+ "_MULTISEND_TRIGGER" : _trigger.getAliasName();
			sessionMap.put(key, (TransactedSession) _session);

			// for transaction type 1 the session is enlisted in the transaction directly
			if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_LOCAL) {
				((TransactedSession) _session).enlist(transaction);
			}

		} catch (Exception ex) {
			throw ex;
		}

	}
    
    private boolean isAutoAcknowledge() {
        try {
            // An unreadable mode counts as not auto-acknowledge, so postprocess still acknowledges
            // or recovers explicitly.
            return (_session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException jmse) {
            return false;
        }
    }
    
    private boolean isPersistent() {
        try {
            // The first message's delivery mode stands for the whole batch.
            return _messages[0].getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
        } catch (Exception ex) {
            return true;  //assume persistent when the delivery mode is unknown
        }
    }
    
    private boolean checkMaxDelivery(JMSMessage msg) {
        // Rejects a message whose delivery count exceeds the limit. The event carries no
        // exception, only the decoded pipeline, and the rejection is always logged with the
        // trigger name, message ID and limit.
        if (_maxDeliveryCount > 0 && msg.getDeliveryCount() > _maxDeliveryCount) {
            if (_raiseEventOnRetryFailure) {
				EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, msg.getDeliveryCount(), new Date(), null, msg.getIDataContainer()));
            } 
            String[] args = {_trigger.getName(), msg.getMsgID(), String.valueOf(_maxDeliveryCount)};
		    JournalLogger.logError(88, 134, args);
            return false;
        }
        
        return true;
    }
    
    private boolean checkForDuplicates(JMSMessage msg) throws ISRuntimeException {
        boolean status = true;
        
        // Screening applies only with in-doubt detection on and a persistent batch; otherwise
        // every message passes.
        if (msg != null && _trigger.getInDoubtDetection() && isPersistent()) {
            HashMap<String, Object> conditions = new HashMap<String, Object>();
            conditions.put("TRIG_NAME", _trigger.getUniqueId());                
            conditions.put("TRIG_DISP_NAME", _trigger.getName());                
            conditions.put("UUID", msg.getMsgID());                
            // RED_COUNT is "0" on first delivery and ">0" once the delivery count is above 1.
            String redCount = "0";
            if (msg.getDeliveryCount() > 1) {
                redCount = ">0";
            }
            conditions.put("RED_COUNT", redCount);      
            
            // These flags tell the resolver whether history is kept and whether a resolver service
            // is configured, together with that service's full name.
            if (_trigger.getResolveWithHistory()) {                        
                conditions.put("MSG_HIST", "Y");
                conditions.put("TBL_VAL", null);
            } else {
                conditions.put("MSG_HIST", "N");
            }
            if (_trigger.getResolverServiceName() != null) {                        
                conditions.put("RES_SVC", "Y");                
                conditions.put("SVC_EXEC", null);                
                conditions.put("R_S_NAME", _trigger.getResolverServiceName().getFullName());                
            } else {
                conditions.put("RES_SVC", "N");    
            }
            
            // The expiry is computed as in ackInDoubtResolver: now plus the history TTL.
            long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
            conditions.put("EXP_TIME",  String.valueOf(expTime));
                        
            // A true result keeps the message; false drops it as a duplicate or unresolved
            // in-doubt delivery.
            status = _inDoubtResolver.resolveDocument(msg, conditions);
        }
        return status;
    }
        
    private boolean handlePreProcessingRTE(Message[] messages, ISRuntimeException rte) {  
        
        // With action 1 the trigger is suspended and false is returned, so the batch is not acked.
        // The cause then decides the follow-up: a ConnectionException is only logged; an
        // SQLException is logged, the monitoring service is switched to the history-database
        // monitor and the trigger is handed to the resource monitor; any other cause is monitored
        // only if a monitoring service is set.
        if (_trigger.getRedeliveryFailureAction() == 1) {
			_trigger.suspendTrigger();
            Throwable wrappedException = rte.getWrappedException();				
            if (wrappedException instanceof ConnectionException) {
                String args[] = {_trigger.getName(), wrappedException.toString()};
            	JournalLogger.logError(86, 134, args);            
                
            } else if (wrappedException instanceof SQLException) {
                String args[] = {_trigger.getName(), wrappedException.toString()};
            	JournalLogger.logError(87, 134, args);            
                                
                _trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
                
                JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
                
                try {
                    trm.addTrigger(_trigger);
                } catch (Exception ex) {
                    JournalLogger.logError(999, 134, "ExecutionTask#handleProcessingRTE: " + ex);                
                }
            } else if (_trigger.getResourceMonitoringSvcName() != null) {   
                JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
                
                try {
                    trm.addTrigger(_trigger);
                } catch (Exception ex) {
                    JournalLogger.logError(999, 134, "ExecutionTask#handleProcessingRTE: " + ex);                
                }
            }
            return false;
        }
        
        // Events are built from the raw messages, since _jmsMessages was never assigned when
        // preprocess threw.
        if (messages != null && _raiseEventOnRetryFailure) {
            for (int i = 0; i < messages.length; i++)
				sendJMSRetrievalFailureEvent(messages[i], rte);
        }
        
        return true;
    }
    
    private void sendJMSRetrievalFailureEvent(Message message, Throwable t) {
        IData pipeline = null;
        int deliveryCount = -1;
        try {
            // Decoding is attempted again only to enrich the event, and any failure is ignored.
            // The delivery count stays -1 when decoding fails.
            JMSMessage msg = _decoder.fromMessage(message, _trigger.shouldIncludeOriginalMessage());
            if (msg != null) {
                pipeline = msg.getIDataContainer();
                deliveryCount = msg.getDeliveryCount();
            }
        } catch (Throwable t2) {    // ignore everything
        }

        // Fallback pipeline: JMSMessage contains body, which holds the raw message under
        // "message".
        if (pipeline == null) {
            pipeline = IDataFactory.create();
            IDataCursor pipelineCursor = pipeline.getCursor();
            IData jmsMessage = IDataFactory.create();
            IDataCursor jmsMessageCursor = jmsMessage.getCursor();
            IData body = IDataFactory.create();
            IDataCursor bodyCursor = body.getCursor();
            IDataUtil.put(bodyCursor, "message", message);
            bodyCursor.destroy();
            IDataUtil.put(jmsMessageCursor, "body", body);
            jmsMessageCursor.destroy();
            IDataUtil.put(pipelineCursor, "JMSMessage", jmsMessage);
            pipelineCursor.destroy();
        }

        EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, deliveryCount, new Date(), t, pipeline));
    }
    
    private void handlePreProcessingException(Message[] messages, Throwable ex) {  
        if (messages != null && _raiseEventOnException) {
            for (int i = 0; i < messages.length; i++) 
                sendJMSRetrievalFailureEvent(messages[i], ex);
        }
        // The caller always acks afterwards, whether or not the trigger is suspended here.
        if (_trigger.getSerialSuspendOnError() == true)
            _trigger.suspendTrigger();
    }
    
    private boolean handleProcessingRTE(JMSMessage[] jmsMessages, ISRuntimeException rte) {
                                
        // Transacted failures are left to serviceFailed, and postprocess returns early for them
        // anyway.
        if (isTransacted())
            return false;
        
        // With action 1 the trigger is suspended, handed to the resource monitor if it has a
        // monitoring service, and the batch is not acked. Otherwise events are raised, the trigger
        // is suspended on serial-suspend, and the batch is acked.
        if (_trigger.getRedeliveryFailureAction() == 1) {
            _trigger.suspendTrigger();
            if (_trigger.getResourceMonitoringSvcName() != null) {
                try {
                    JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
                    trm.addTrigger(_trigger);
                } catch (Exception ex) {
                    JournalLogger.logError(999, 134, "ExecutionTask#handleProcessingRTE: " + ex);                
                }
            }
            return false;
        }
        
        if (jmsMessages != null && _raiseEventOnRetryFailure) {
            for (int i = 0; i < jmsMessages.length; i++)
                EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, jmsMessages[i].getDeliveryCount(), new Date(), rte, jmsMessages[i].getIDataContainer()));   
        }
        
        if (_trigger.getSerialSuspendOnError() == true)
            _trigger.suspendTrigger();
        
        return true;
    }
    
    private void handleProcessingException(JMSMessage[] jmsMessages, Throwable ex) {
        // Nothing is done when transacted; serviceFailed handles that case instead.
        if (isTransacted())
            return;
        
        if (jmsMessages != null && _raiseEventOnException) {
            for (int i = 0; i < jmsMessages.length; i++) {
                EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, jmsMessages[i].getDeliveryCount(), new Date(), ex, jmsMessages[i].getIDataContainer()));
            }   
        }
        
        if (_trigger.getSerialSuspendOnError() == true)
            _trigger.suspendTrigger();
    }
    
    private boolean handleProcessingOOME(JMSMessage[] jmsMessages) {            
        try {
            // Pauses three seconds before the batch is recovered, giving memory a chance to free
            // up; an interrupt just ends the pause.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            // dont care
        }
        return false;
    }
    
    /**
	 * Handles a service failure in transacted mode.
	 *<p>
	 * For a transient error the trigger is suspended if its redelivery failure action
	 * is to suspend; otherwise it is suspended if <code>_trigger.getSerialSuspendOnError()</code>
	 * returns <code>true</code>
	 * </p>
	 */
    private void handleTxProcessingException(IData pipeline, String errorClass, String errorMessage, boolean isTransientError) {
    	
    	// Events here are raised only for non-transient errors and only when history resolution is
    	// on, and they carry a delivery count of -1.
    	if (isTransientError) {
                       
			if (_trigger.getRedeliveryFailureAction() == 1) {
				_trigger.suspendTrigger();
                if (_trigger.getResourceMonitoringSvcName() != null) {
                    try {
                        JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
                        trm.addTrigger(_trigger);
                    } catch (Exception ex) {
                        JournalLogger.logError(999, 134, "ExecutionTask#serviceFailed: " + ex);                
                    }
                }
            }
        } else {           
            if (_trigger.getSerialSuspendOnError() == true)
				_trigger.suspendTrigger();
            
            if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
                if (_raiseEventOnException)
                    EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, -1, new Date(), errorClass, errorMessage, pipeline));
            }
        }
    
		// A non-transient error marks the history entries complete; a transient error deletes
		// them.
		completeInDoubtResolver(_jmsMessages, !isTransientError);
    }
    
    private boolean isTransacted() {
        // True for both LOCAL and XA transaction types.
        return _alias.getTransactionType() != ConnectionAlias.TRANSACTION_TYPE_NONE;
    }
    
    /**
	 * Called when the service fails in transacted mode.
	 * <p>
	 * An error type in the allow rollback list is treated as transient. After the
	 * failure is handled, the transaction resources are delisted.
	 * </p>
	 */
    @Override
    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException {

        boolean rollback = false;
        String errorClass = null;
        String errorMessage = null;

		if (errorInfo != null) {
            if (_allowRollbackList != null) {
                IDataCursor ic = errorInfo.getCursor();
                errorClass = IDataUtil.getString(ic, "$errorType");
                errorMessage = IDataUtil.getString(ic, "$error");

                // Matching is by exact class name, so subclasses of a listed type are not
                // transient. An error type of one character or less is never matched.
                if (errorClass != null && errorClass.length() > 1) {
                    for (int i = 0; i < _allowRollbackList.length; i++) {
                        if (errorClass.equals(_allowRollbackList[i])) {
                            JournalLogger.logDebugPlus(5, 63, 134, errorClass);
                            rollback = true;
                            break;
                        }
                    }
                }
            }
        }
		// Delisting runs inside try so the transaction is still ended if delisting throws.
		handleTxProcessingException(pipeline, errorClass, errorMessage, rollback);
		try {
			delistResources(false, pipeline);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Called when the service succeeds in transacted mode: the sessions are delisted, then the
	 * transaction is committed.
	 */
	@Override
	public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException {
		try {
			// endTransaction runs even if the parent's handling throws.
			super.serviceSucceeded(pipeline);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Ends the transaction the service ran in, as the server's transaction manager ends an
	 * implicit transaction when the top-level service completes: committed when still active,
	 * rolled back when marked for rollback (a failed service marks it when delisting); the thread
	 * is then left without it, so the next message starts a new one.
	 */
	private void endTransaction() {
		if (!isTransacted()) {
			return;
		}
		WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
		try {
			// Only ACTIVE commits and only MARKED_ROLLBACK rolls back; other statuses skip both,
			// but cleanup always runs. Failures are logged, never thrown.
			int status = tm.getStatus();
			if (status == Status.STATUS_ACTIVE) {
				tm.commit();
			} else if (status == Status.STATUS_MARKED_ROLLBACK) {
				tm.rollback();
			}
		} catch (Exception e) {
			JournalLogger.logError(58, 134, _trigger.getName(), e);
		} finally {
			try {
				tm.cleanup();
			} catch (Exception e) {
				JournalLogger.logError(58, 134, _trigger.getName(), e);
			}
		}
	}
    
	/**
	 * Closes nothing, so the trigger's session registered in startTx stays open after the service
	 * completes.
	 */
	@Override
	protected void closeTransactedSessions(TransactedSessionMap sessionMap) {

	}
}
