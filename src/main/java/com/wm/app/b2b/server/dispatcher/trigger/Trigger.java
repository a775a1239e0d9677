/*
 * Decides whether a dispatched message matches one of this trigger's conditions and runs the
 * matching condition's service. Simple and OR-join conditions run the service on the message
 * alone. AND and XOR joins first coordinate through a state record kept by JoinDBUtil under the
 * key "triggerName:activation", whose status moves among 0, PENDING, PROCESSING, COMPLETE and
 * FINISH, and which can restart once its timeout passes. The trigger also keeps a ProcessingState
 * that mirrors its delivery and execute flags, a lazily created Session, and a deep copy of its
 * node data. The persist methods edit that copy and write it back to the package store.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.msg.Filter;
import com.wm.msg.Hint;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Extends NSBrokerLocalTrigger; the conditions array and the initialized flag used below are
 * inherited from it.
 */
public class Trigger extends NSBrokerLocalTrigger {
    /**
     * Context names exposed as constants; this class itself does not read them.
     */
    public static final String JOIN_MESSAGE_CACHE_CONTEXT = "JoinMessageCache";
    public static final String JOIN_TRIGGER_STATE_CONTEXT = "JoinTriggerState";
    /**
     * Keys of the trigger state record built by createTriggerState. VIRTUALDOCUMENT holds the id
     * of the message that claimed processing, or an empty string while an AND join is still
     * collecting.
     */
    public static final String STATE = "state";
    public static final String NAME = "name";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMEOUT = "timeout";
    public static final String SERVERID = "serverid";
    public static final String VIRTUALDOCUMENT = "virtualdoc";
    /**
     * Status codes stored under STATE. A value of 0, set by createTriggerState, means a record
     * exists but no message has given it a real status yet; both join methods treat 0 like
     * FINISH_STATE.
     */
    public static final int PENDING_STATE = 1;
    public static final int PROCESSING_STATE = 2;
    public static final int COMPLETE_STATE = 3;
    public static final int FINISH_STATE = 4;
    /**
     * Deep copy of the last node passed to setFromData. The persist methods lock on it, edit its
     * "trigger" sub-record and write it to the package store, so they need setFromData to have run
     * first.
     */
    private IData nodeData;
    /**
     * Created on first use by getSession, under the trigger's monitor.
     */
    private Session session;

    /**
     * When non-null, this name replaces the superclass's resource monitoring service name until
     * resetResourceMonitoringSvcName clears it.
     */
    private NSName tempResourceMonitoringSvcName = null;

    protected TriggerManager manager;
    /**
     * Holds the message store and copies of the delivery and execute flags; the setters below keep
     * those copies in step with the superclass values.
     */
    protected ProcessingState processState;
    /**
     * Serializes the read-decide-write of AND join state among threads that use this Trigger
     * instance.
     */
    private Object andJoinLock;
    
    /**
     * The constructor already runs init; setNamespace is then applied with the same namespace.
     */
    public static Trigger getInstance(Namespace ns, IData node) {
        Trigger t = new Trigger(ns, node);
        t.setNamespace(ns);
        return t;
    }

    public static Trigger getInstance() {
    	Trigger t = getInstance(null,null);
        return t;
    }
    public static Trigger getInstance(IData node) {
    	Trigger t = getInstance(null,node);
        return t;
    }

    /**
     * Builds a trigger with no namespace and no node, then assigns package, name and conditions
     * directly.
     */
    public static Trigger getInstance(NSPackage pkg, NSName name, ICondition[] conds) {
    	Trigger t = getInstance(null,null);
        t.setPackage(pkg);
        t.setNSName(name);
        t.setConditions(conds);
        return t;
    }
    
    /**
     * init returns at once if the initialized flag is already set, so calling it here is harmless
     * if it has already run.
     */
    private Trigger(Namespace ns, IData node) {
    	super(ns,node);
        this.andJoinLock = new Object(); 
        init();
    }

    /**
     * The initialized guard means the ProcessingState is created only once. It is seeded from the
     * current delivery and execute flags, so both copies start out agreeing.
     */
    protected void init() {
        if (initialized) {
            return;
        }
        super.init();
        this.processState = new ProcessingState(this);
        this.processState.setDeliveryEnabled(getDeliveryEnabled());
        this.processState.setExecuteEnabled(getExecuteEnabled());
        initialized = true;
    }

    /**
     * Writes the flag to both the superclass and the ProcessingState copy; this needs
     * processState, so init must have run.
     */
    public void setDeliveryEnabled(boolean flag) {
        super.setDeliveryEnabled(flag);
        processState.setDeliveryEnabled(flag);
    }

    public void setExecuteEnabled(boolean flag) {
        super.setExecuteEnabled(flag);
        processState.setExecuteEnabled(flag);
    }

    public void setManager(TriggerManager manager) {
        this.manager = manager;
    }

    public NSName getResourceMonitoringSvcName() {
    	if (tempResourceMonitoringSvcName != null)
    		return tempResourceMonitoringSvcName;
    	else
    		return super.getResourceMonitoringSvcName();
    }
    
    public void overrideResourceMonitoringSvcName(NSName tempName) {
    	this.tempResourceMonitoringSvcName = tempName;
    }
    
    public void resetResourceMonitoringSvcName() {
    	this.tempResourceMonitoringSvcName = null;
    }
    

    /**
     * Returns true as soon as any condition accepts the message, and false when there are no
     * conditions. msg must be a DispatcherMessage.
     */
    boolean hasInterest(IMessage msg) throws InvalidDocumentException, CommException {
        
    	boolean result = false;
        for (int i = 0; i < conditions.length && !result; i++) {
            IDispatcherMessageCoder dmc;
            // Before each test, the message is decoded with the coder named by its coder id, or
            // with BrokerEventCoder when it has none. The call passes false and ignores the
            // result, whereas getActivationKey passes true and reads the result.
            String coderId = ((DispatcherMessage) msg).getCoderId();
            if (coderId != null) {
                dmc = DispatcherManager.getDispatcherManager(coderId).getDispatcherMessageCoder();
                dmc.decodeToIData((DispatcherMessage) msg, false);
            } else {
                BrokerEventCoder.decodeToIData((DispatcherMessage) msg, false);
            }
            // The condition test is given the locale from getBrokerCollationLocale.
            if (conditions[i].isSatisfied(msg, getBrokerCollationLocale())) {
                result = true;
            }            
        }

        return result;
    }

    /**
     * Returns the service of the first condition whose one-argument isSatisfied accepts the
     * message, or null if none does. Unlike hasInterest, it neither decodes the message nor passes
     * a locale.
     */
    public NSName resolveServiceName(IMessage msg) {

    	NSName result = null;
        
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].isSatisfied(msg)) {
                result = conditions[i].getServiceName();
                break ;
            }
        }
 
        return result;
    }

    
    /**
     * Tries the conditions in order and stops at the first one for which a service is invoked or a
     * join is handled. result is reset for each condition, so the returned value is for the
     * condition where the loop stopped, or for the last condition if it never stopped. For joins,
     * true is returned even when the message was only stored or dropped, because the return values
     * of processANDJoin and processXORJoin are not used here.
     */
    public boolean processMessage(IMessage msg) throws Exception {
                
    	boolean result = false;
        boolean svcInvokedOrDrop = false;

        for (int i = 0; i < conditions.length; i++) {
        	result = false;
        	
        	// Only pairs whose message type equals the message's type are examined, and any one of
        	// them can accept the message outright.
        	List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[i].getMessageTypeFilterPairs();
            for (MessageTypeFilterPair messageTypeFilterPair : messageTypeFilterPairs) {
                if (!messageTypeFilterPair.getMessageType().equals(msg.getType()))
                    continue;
                
                Filter filter = messageTypeFilterPair.getFilter();
                // A filter whose processHint returns true for the dead-letter-queue hint accepts
                // the message without running the condition's test.
                if(filter.processHint(Hint.DeadLetterQueue_TRUE)) {
                    result = true;
                    break;
                }
                // A filter that does not return true for the include-deliver hint also accepts the
                // message when checkIfDelivered finds a destId in its envelope.
                if(!filter.processHint(Hint.IncludeDeliver_TRUE) && checkIfDelivered(msg)) {
                    result = true;
                    break;
                }
            }
            
        	// Only when no pair accepted the message is the condition's own test applied, with the
        	// broker collation locale.
        	if (!result) {
                result = conditions[i].isSatisfied(msg, getBrokerCollationLocale());
            }
            
            if (result) {
                // The condition type strings "simple" and "join" pick the handling; a condition of
                // any other type that is satisfied invokes nothing and the loop goes on to the
                // next condition.
                if ("simple".equals(conditions[i].getType())) {
                    invokeService(conditions[i], createPipeline(msg));
                    svcInvokedOrDrop = true;
                } else if ("join".equals(conditions[i].getType())) {
                    switch (((JoinCondition) conditions[i]).getJoinType()) {
                        case JoinCondition.AND:
                            processANDJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                            
                        case JoinCondition.XOR:
                            processXORJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                            
                        // An OR join invokes the service on the single message, the same as a
                        // simple condition.
                        case JoinCondition.OR:
                            invokeService(conditions[i], createPipeline(msg));
                            svcInvokedOrDrop = true;
                            break;
                            
                        // An unknown join type clears result, so the loop goes on to the next
                        // condition.
                        default:
                            result = false;
                    }
                }
                if (svcInvokedOrDrop)  {
                	break ;
                }
            }
        }

        // The log arguments call getActivationKey, which throws CommException when the envelope
        // has no activation. In that case this method throws instead of returning false.
        if (!result) {
            // no condition of this trigger accepted the message
            JournalLogger.logDebug(61, 98, new Object[] { getNSName(), msg.getType(), getActivationKey(msg) });
        } 
        
        return result;
    }


    /**
     * The pipeline holds a single entry keyed by the message type, whose value is the message
     * data; for example, a message of type T gives {T: data}.
     */
    private IData createPipeline(IMessage msg) {
        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();    	
        inputsCr.insertAfter(msg.getType(), (IData)msg.getData());
        inputsCr.destroy();

    	return inputs;
    }

    
    /**
     * Runs the condition's service through the default InvokeManager, with audit information built
     * for this trigger and service.
     */
    private void invokeService(ICondition condition, IData inputs) throws Exception {
        
    	InvokeManager invokeManager = InvokeManager.getDefault();
        NSName svc = condition.getServiceName();
        
        // The service is looked up before anything is invoked; an unregistered name throws
        // UnknownServiceException.
        BaseService bsvc = Namespace.getService(svc);
        if(bsvc == null) {
        	throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
        					UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());        		
        }

        // When InvokeManager.getDefault returns null, the method returns without invoking
        // anything.
        if (invokeManager != null) {
        	AuditRuntimeInfo ari = AuditRuntimeInfo.createAuditRuntimeInfo(this,
        			bsvc);
        	try {
        		invokeManager.invoke(svc, inputs, ari);
        	} catch (Exception re) {
        		// A failure is rethrown unchanged unless audit logging recorded an error and
        		// TriggerManager.isSuspensionRequired returns true for it. In that case it is
        		// wrapped in ISUnrecoverableRuntimeException together with the audit error.
        		if(ari.getAuditLoggingError() != null 
        				&& TriggerManager.isSuspensionRequired(re, bsvc)) {
        			throw new ISUnrecoverableRuntimeException(re, ari.getAuditLoggingError());
        		}else {
        			throw re;
        		}
        	}
        }
    }
    

    /**
     * For join triggers, marks the trigger state belonging to the given message as finished.
     * Other triggers, and messages without an activation key, are ignored.
     * @param msg
     * @throws Exception
     */
    public void rejectMessage(IMessage msg) throws Exception {
        
    	Values state = null;
        String key = null;
        boolean isJoinTrigger = false;
        
        // A trigger counts as a join trigger when any of its conditions has type "join"; a null
        // conditions array counts as none.
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if ("join".equals(conditions[i].getType())) {
                    isJoinTrigger = true;
                    break;
                }
            }
        }
        
        //only processing join trigger
        if (!isJoinTrigger) {
            return;
        }

        // A message without an activation id has no join state, so the CommException is swallowed
        // and nothing changes. Other exceptions still propagate.
        try {
            key = getTriggerStateKey(msg);
        } catch (CommException ce) {
            return;
        }

        // Offers a fresh status-0 record through addTriggerState and ignores the result, before
        // the state is read and then overwritten with FINISH_STATE.
        checkForState(key);

        state = null;

        if (JoinDBUtil.triggerStateExists(key)) {
        	state = JoinDBUtil.getTriggerState(key);
        }

        if (state != null) {
            int status = state.getInt(STATE);

            if (status == PROCESSING_STATE) {
                //get vdoc, since it may have deletions outstanding
                JoinDBUtil.getTriggerDoc(key);

            }
        }

        // mark state as finished
        setStateFinished(key);
        
    }
    
    /**
     * This method sets the trigger's state for the given 'key' to finished.
     * 
     * @param key The key of the record to update.
     * @throws Exception If a database exception occurs.
     */
    private void setStateFinished(String key) throws Exception {
        // The record written here has a fresh timestamp and timeout, and none of the per-type
        // message id entries that the join methods add.
        Values state = createTriggerState();
        state.put(STATE, FINISH_STATE);
        JoinDBUtil.putTriggerState(key, null, state);
    }
    
    
    /**
     * Lets one message per activation run the service. With status 0 or FINISH_STATE, this message
     * claims the record as PROCESSING with itself as the virtual document and runs the service. A
     * PROCESSING record re-runs the service only for the claiming message id and holds other
     * messages as in process. A COMPLETE record holds messages until it times out. A PENDING
     * record that has not timed out leaves both flags false, so the method returns false without
     * invoking anything. A timed-out PENDING or COMPLETE record restarts with this message.
     */
    private boolean processXORJoin(ICondition condition, IMessage msg) throws Exception {

        boolean inProcess = false;
        boolean invokeSvc = false;
        Values state = null;
        String key = getTriggerStateKey(msg);        

        // A missing record is inserted with status 0, so the status read below is 0 and the
        // message claims the record.
        try {
            state = JoinDBUtil.getTriggerState(key);

            if(state == null) {
                state = createTriggerState();
                JoinDBUtil.insertTriggerState(key, null, state);
            }            
                        
        } catch (Exception e) {
            throw e;
        }

        
        int status = state.getInt(STATE);  
        
        // Status 0 (a new record) and FINISH_STATE both mean no message is active for this
        // activation.
        if(status == 0 || status == FINISH_STATE) {
        	
            // no active trigger state, so create it & invoke the service on the given message
        	state = createTriggerState();
        	state.put(STATE, PROCESSING_STATE);
        	state.put(VIRTUALDOCUMENT, ((DispatcherMessage)msg).getMsgID());
            invokeSvc = true;
        	
        } else {

    		// status must be PROCESSING_STATE, COMPLETE_STATE or PENDING_STATE
            if(status == PROCESSING_STATE) {

    	        // status exists for this trigger instance & is processing state
            	
            	String vdocid = state.getString(VIRTUALDOCUMENT);

            	inProcess = true;
            	
            	// The same id as the claimed virtual document means this message was already
            	// claimed for processing, so its service is run again.
            	if(vdocid != null && vdocid.equals(((DispatcherMessage)msg).getMsgID())) {
                    // this message is the one being processed (vdoc & msgid match)
                    JournalLogger.logDebug(3, 106, "XOR", key);
                    invokeSvc = true;
            	} else {
                    // another message is being processed for this activation
                    JournalLogger.logDebug(8, 106, key, msg.getType());
            	}

            } else if(status == PENDING_STATE) {
    	
                // trigger state item exists and is pending

                if(isTriggerTimedOut(state)) {

                    // trigger has timed out, start over with this message
                    String activationKey = getActivationKey(msg);                    
                    String triggerName = getNSName().getFullName();                    
                    JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });
                    
                    // now create a new state for this message
                    state = createTriggerState();
                    state.put(STATE, PROCESSING_STATE);                    
                    // The per-type entry and the virtual document are both set to this message's
                    // id, so the same message arriving again takes the matching-id PROCESSING
                    // branch.
                    state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
                    state.put(VIRTUALDOCUMENT, ((DispatcherMessage)msg).getMsgID());
                    
                    // delete all the trigger doc information
                    JoinDBUtil.deleteTriggerDoc(key); // won't be any, delete just to make sure

                    // send it on through to be invoked
                    invokeSvc = true;
            	
                }
    
            } else if(status == COMPLETE_STATE) {
    	
                // if it is completed.. we now need to check if it has timed out.
                //  if the trigger has timed out.. we need to clear the 
                //  document information
                
                if(!isTriggerTimedOut(state)) {
            		
                    //trigger completed, not timed out, so nothing else changes
                    inProcess = true;
                    JournalLogger.logDebug(5, 106, key, msg.getType());
                
                } else {
    		
                    // trigger timed out, create new processing state
                    String activationKey = getActivationKey(msg);                    
                    String triggerName = getNSName().getFullName();                    
                    JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });
                    
                    // now create a new state for this message
                    state = createTriggerState();
                    state.put(STATE, PROCESSING_STATE);                    
                    state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
                    state.put(VIRTUALDOCUMENT, ((DispatcherMessage)msg).getMsgID());

                    // delete the trigger doc for the given key information
                    JoinDBUtil.deleteTriggerDoc(key); // won't be any, delete just to make sure

                    // send it on through to be invoked
                    invokeSvc = true;
    		
                }                
            }
        }

        if(invokeSvc) {
        	
            // The PROCESSING state is stored before the service runs, so other messages of the
            // activation that read it in the meantime are held as in process.
            JoinDBUtil.putTriggerState(key, msg.getType(), state);

            // now invoke the service on the message
            invokeService(condition, createPipeline(msg));
            
            //doc gets processed, delete trigger doc
            JoinDBUtil.deleteTriggerDoc(key);
            
            // The record is read again after the service. If it still exists it becomes
            // COMPLETE_STATE, which holds later messages until the timeout passes; if it is gone,
            // nothing more is written.
            state = JoinDBUtil.getTriggerState(key);

            // If the trigger state still exists now that the service is complete, set
            // the state to COMPLETE_STATE (from PROCESSING_STATE).
            if (state != null) {
                state.put(STATE, COMPLETE_STATE);
                JoinDBUtil.putTriggerState(key, msg.getType(), state);
                inProcess = false;
            } 
        }

        return invokeSvc || inProcess;
    }

    
    /**
     * Decodes the message with the same coder choice as hasInterest, but passes true and uses the
     * decoded data. The activation is the string under "activation" inside the "_env" record. When
     * that entry is missing, the method throws CommException with JOIN_NULL_ACTIVATION.
     */
    private String getActivationKey(IMessage msg) throws Exception {
        IData data = null;
        String coderId = ((DispatcherMessage)msg).getCoderId();
        if(coderId != null) {
            IDispatcherMessageCoder dmc = DispatcherManager.getDispatcherManager(coderId).getDispatcherMessageCoder();
            data = dmc.decodeToIData((DispatcherMessage)msg, true);
        } else {
            data = BrokerEventCoder.decodeToIData((DispatcherMessage)msg, true);
        }
        String activation = null;
        IData envelope = null;
        IDataCursor cursor = data.getCursor();
        envelope = (IData) IDataUtil.get(cursor, "_env");
        cursor.destroy();
        cursor = envelope.getCursor();
        activation = (String) IDataUtil.get(cursor, "activation");
        cursor.destroy();

        if (activation == null) {
            // message has no activation id
            JournalLogger.logDebug(9, 106, msg.getType());

            throw  new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.JOIN_NULL_ACTIVATION,"", msg.getType());
        }
        return activation;
    }
    
    /**
     * Joins the trigger's full name and the activation with a colon. For example, trigger
     * "orders:joinTrigger" with activation "abc" gives "orders:joinTrigger:abc", so each trigger
     * keeps separate state per activation.
     */
    private String getTriggerStateKey(IMessage msg) throws Exception {
        String activation = getActivationKey(msg);
        String triggerName = getNSName().getFullName();        
        return triggerName + ":" + activation;
    }
    
    /**
     * Each new record starts at status 0, with the current time as timestamp and getJoinTimeout as
     * timeout; isTriggerTimedOut later reads both. The server id comes from
     * AuditLogManager.getAuditServerId.
     */
    private Values createTriggerState() {
        Values state = new Values();        
        state.put(STATE, 0); // initial state, not yet pending
        state.put(NAME, getNSName().getFullName());
        state.put(TIMESTAMP, System.currentTimeMillis());
        state.put(TIMEOUT, getJoinTimeout());
        state.put(SERVERID, AuditLogManager.getAuditServerId());
        return state;
    }

    /**
     * Passes a status-0 record to addTriggerState under the given key and ignores what it reports.
     */
    private void checkForState(String key) throws Exception {
        JoinDBUtil.addTriggerState(key, null, createTriggerState());
    }

    /**
     * Collects one document of each type in the join condition for an activation, and runs the
     * service once a message completes the set. Under andJoinLock it reads or creates the state
     * record, decides whether to store, drop or complete with this message, and writes the state
     * and documents. The service call and cleanup run after the lock is released. Returns true if
     * the service ran, the join is processing, or the message was dropped after completion or as a
     * duplicate in a pending join short of completion. A message that was stored, or a duplicate
     * seen when completion is due, returns false.
     */
    private boolean processANDJoin(ICondition condition, IMessage msg) throws Exception {
        

        boolean inProcess = false;
        boolean invokeSvc = false;
        boolean dropDoc = false;
        boolean updatedoc = false;
        boolean updatestate = false;
        Values docs = null;
        Values state = null;
        
        // get triggerkey for document
        String key = getTriggerStateKey(msg);

        // Synchronized so that documents arriving at the same time for this join trigger
        // do not both find no state and each assume they are the first document.
        synchronized (andJoinLock) {

            // Only threads sharing this instance are excluded by the lock; a record can still be
            // written by another caller between these reads.
            state = JoinDBUtil.getTriggerState(key);

		    // -1 is only a starting value; every branch below assigns the status.
		    int status = -1;

            // if there is NO state, create a new one
		    if(state != null) {
                // A record still at status 0 was added by another caller that has not yet written
                // a real status. The method polls for up to about three seconds for the status to
                // change.
                status = state.getInt(STATE);
                if ( status == 0 ) {
                	status = waitForStatusChange(key);
                }
            } else {
                state = createTriggerState();

                // isNew tells whether this call created the record. The status is read back either
                // way. Only a record this call did not create is waited on while it is still 0; a
                // record this call created stays at 0 and goes to the new-join branch.
                boolean isNew = JoinDBUtil.addTriggerState(key, null, state);
                status = JoinDBUtil.getTriggerState(key).getInt(STATE);
                if((status == 0)&&!isNew) {
		    		status = waitForStatusChange(key);                
                }
            }
        
		    // Status 0, whether from a new record or still 0 after waiting, and FINISH_STATE both
		    // start a new join. A PENDING record holds this message's id under its type with an
		    // empty virtual document, and a new documents map holds this message's values under
		    // its type.
		    if(status == 0 || status == FINISH_STATE) {         	
		        // no active trigger state
	        	
		        // Initialize trigger state and store this document
	        	
		        state = createTriggerState();
		        
		        state.put(STATE, PENDING_STATE);
	        	state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
		        state.put(VIRTUALDOCUMENT, "");
		        
		        docs = new Values();                        
		        docs.put(msg.getType(), ((DispatcherMessage)msg).getValues());                        
		        updatedoc = true;
		        updatestate = true;

	        } else {

		        // status must be PROCESSING_STATE, COMPLETE_STATE or PENDING_STATE

	            if(status == PROCESSING_STATE) {
	    	
	                // status exists for this trigger instance & is processing state
	            	
	            	String vdocid = state.getString(VIRTUALDOCUMENT);

	            	inProcess = true;
		            	
	            	// Only the message that completed the join, whose id is the virtual document,
	            	// can run the service again from the processing state.
	            	if(vdocid != null && vdocid.equals(((DispatcherMessage)msg).getMsgID())) {

	            		// get documents from trigger doc table and check if this is last doc..
	            		// if it is, then invoke service
	            		docs = JoinDBUtil.getTriggerDoc(key);
	            		
	            		// lastDoc returning 1 means exactly one required type has no stored
	            		// document. That is the completing message's own type, which the
	            		// completing branch does not store, so the join can be rebuilt and the
	            		// service run again.
	            		if(docs != null && lastDoc(docs, key, state, condition) == 1) {
			                invokeSvc = true; // last doc returned as last
	            		} 

	            		JournalLogger.logDebug(3, 106, "AND", key);
	            	
	                } else {

	                    //could not invoke service yet
	                    JournalLogger.logDebug(6, 106, key, msg.getType());
	                }            	
	            
	            } else if(status == PENDING_STATE) {
		    	
		            // trigger state item exists and is pending
	            	
		            // if not timed out, store this document, or invoke the service
		            //  when it completes the join.
	            	// if it has timed out, then delete the PENDING_STATE entry and reset it
	            	//  to the new data
		    	
		            if(!isTriggerTimedOut(state)) {
		        		
		        		// trigger exists and has not timed out, obtain doc information
	        		
		          		docs = JoinDBUtil.getTriggerDoc(key);

		       		    // gotdoc records whether a document of this message's type is already
		       		    // stored for the activation.
		       		    boolean gotdoc = false;
		        		
		        		if(docs != null)
		        			gotdoc = (docs.get(msg.getType()) != null);

		       		    // More than one type still missing means this message cannot complete the
		       		    // join; a new type is stored and a repeated type is dropped. Example: for
		       		    // types A, B and C with only A stored, lastDoc gives 2, so a B message is
		       		    // stored, and the next lastDoc would give 1.
		       		    if(docs != null && lastDoc(docs, key, state, condition) > 1) {

                			if(!gotdoc) {
            		        	docs.put(msg.getType(), ((DispatcherMessage)msg).getValues());
            		        	state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
		        			updatedoc = true;
		        			updatestate = true;
                			} else {

                                //already got a document of this type
                                JournalLogger.logDebug(4, 106, msg.getType(), key);
                				
                				dropDoc = true;
                			}
            		    } else {
            		    	
            		    	// With at most one type missing, or no documents found, a message of a
            		    	// not-yet-stored type completes the join: it becomes the virtual
            		    	// document, the status becomes PROCESSING_STATE, and the service runs.
            		    	// Its own values are not added to docs, because createJoinMessage
            		    	// takes them from the message itself.
            		    	if(!gotdoc) {
                				if(docs == null) {
                					// delay and requery so we are guaranteed to check all
                					// documents.
                        			long currentTime = System.currentTimeMillis();
                        			// When no documents are found, the method polls every 100 ms
                        			// for up to two seconds for a documents record to appear. The
                        			// join goes ahead even if none appears.
                        			long finalTime = currentTime + 2000;
                        			while(currentTime < finalTime) {
                            			Thread.sleep(100);
                            			docs = JoinDBUtil.getTriggerDoc(key);
                        				if(docs != null)
                        					break;
                            			currentTime = System.currentTimeMillis();
                        			}
                				}
            		    		
                			    // complete!  set state to processing!
    			            	state.put(VIRTUALDOCUMENT, ((DispatcherMessage)msg).getMsgID());
                    			state.put(STATE, PROCESSING_STATE);
            			        invokeSvc = true; // now process document
                			} else {

                                //already got a document of this type
                                JournalLogger.logDebug(4, 106, msg.getType(), key);
    			        	}  
            		    }
		        	
		            } else {
		    		
		        		// trigger timed out!

		                String activationKey = getActivationKey(msg);
		                String triggerName = getNSName().getFullName();
                        JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });
		                // A timed-out pending join is discarded: the old record is deleted, and a
		                // new PENDING join starts whose documents record is written from this
		                // message alone.
		                JoinDBUtil.deleteTriggerState(key);
		        		
		                state = createTriggerState(); // create new state
		                
		                state.put(STATE, PENDING_STATE);
		                state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
		                state.put(VIRTUALDOCUMENT, "");
		                updatestate = true;
		                
		                docs = new Values();
		                docs.put(msg.getType(), ((DispatcherMessage)msg).getValues());
		                updatedoc = true;
		    		
		            }                        
	            
	            } else if(status == COMPLETE_STATE) {
	    	
	                // if it is completed.. we now need to check if it has timed out.
	                //  if the trigger has timed out.. we need to clear the 
	                //  document information
	                
	        		if(!isTriggerTimedOut(state)) {
	            		
	                    //trigger completed, not timed out, so nothing else changes
	                    dropDoc = true;
	                    // The join already completed within its timeout, so this message is
	                    // dropped and nothing is written.
	                    JournalLogger.logDebug(7, 106, key, msg.getType());
	                
	        		} else {
		    		
	                	// trigger timed out, create new pending state

		                String activationKey = getActivationKey(msg);
		                String triggerName = getNSName().getFullName();
                        JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });
	    			
            			// A timed-out completed join restarts as PENDING with this message.
            			state = createTriggerState();
            			
            			state.put(STATE, PENDING_STATE);		                
		                state.put(msg.getType(), ((DispatcherMessage)msg).getMsgID());
		                state.put(VIRTUALDOCUMENT, "");
		                updatestate = true;
		                
		                docs = new Values();
		                docs.put(msg.getType(), ((DispatcherMessage)msg).getValues());                        
		                // Here the old documents record is deleted explicitly before the new one
		                // is written below.
		                JoinDBUtil.deleteTriggerDoc(key);
		                updatedoc = true;
	        		}
		        		
	            } 
	
	        }

            // Only update the state if we know it needs to be written
            if (invokeSvc || updatestate) {
                // The message type is passed along with the state when it is written.
                JoinDBUtil.putTriggerState(key, msg.getType(), state);
            }
	
            if (updatedoc) {
                // Documents are written only when this message was stored or started a new join.
                JoinDBUtil.putTriggerDoc(key, msg.getType(), docs);    	
            }
    	
        }	

        // The service runs outside the lock, so other messages of the activation can be handled
        // meanwhile and will find PROCESSING_STATE.
        if (invokeSvc) {
            
            // Builds the input from the stored documents of each required type plus the completing
            // message.
            IMessage jmsg = createJoinMessage(condition, docs, msg);

            // now invoke the service on the message
            invokeService(condition, (IData)jmsg.getData());

            //doc gets processed, delete trigger doc
            JoinDBUtil.deleteTriggerDoc(key);
            
            // If the trigger state still exists now that the service is complete, set
            // the state to FINISH_STATE (from PROCESSING_STATE).
            if (JoinDBUtil.triggerStateExists(key)) {
                setStateFinished(key);
            }
        }


        return invokeSvc || inProcess || dropDoc;
    }

    
    /**
     * Polls every 100 ms for up to about three seconds and returns the first nonzero status, or 0
     * if none appears. Interruptions are ignored and polling continues. The record must exist,
     * because each read result is dereferenced.
     */
    private int waitForStatusChange(String key) throws SQLException {
    	int status = 0;
    	
    	long currentTime = System.currentTimeMillis();
    	long finalTime = currentTime + 3000;
    	
    	while(currentTime < finalTime) {
        	try {
        		Thread.sleep(100);
        	} catch(InterruptedException i) {
        		// return to loop and see if we are now in the correct state
        	}
            status = JoinDBUtil.getTriggerState(key).getInt(STATE);
        	if(status != 0)
        		break;
        	currentTime = System.currentTimeMillis();
    	}
    	
    	return status;
    }
    
    
    /**
     * A timeout of -1 never expires. Otherwise the record has expired once the current time is at
     * least timestamp plus timeout, all in milliseconds from System.currentTimeMillis. Example: a
     * timestamp of 10,000 and a timeout of 5,000 expire at 15,000, where ttl is 0.
     */
    private boolean isTriggerTimedOut(Values state) {
    	
    	long to = state.getLong(TIMEOUT);

    	if(to == -1)
    		return false;
    	
    	long stime = state.getLong(TIMESTAMP);

    	long ttl = System.currentTimeMillis() - (stime + to);  	

        return ttl >= 0;
    }
    
    
    /**
     * Returns how many of the join condition's document types have no entry in docs; key and state
     * are not used. A lookup that throws counts as missing. Example: for types [A, B, C] with A
     * and C stored, it returns 1.
     */
    private int lastDoc(Values docs, String key, Values state, ICondition condition) throws Exception {
        String doctypes[] = ((JoinCondition) condition).getDocumentArray();
        int remaining = doctypes.length;

    	for (int i=0; i<doctypes.length; i++) {
    		Object id = null;

            try {
            	id = docs.get(doctypes[i]);
            } catch(Exception e) {}
            
            if(id != null)
            	remaining--;
    		
    	}
    	
    	return remaining;
    }
    
    
    /**
     * Builds a message of type "join". Its data maps each required type that has stored values to
     * that document's data, rewrapped through DispatcherMessage. The current message is then put
     * under its own type, so it replaces any stored document of the same type.
     */
    private IMessage createJoinMessage(ICondition condition, Values docs, IMessage msg) {
        IData data = IDataFactory.create();
        IData header = IDataFactory.create();
        DispatcherMessage result = new DispatcherMessage(header, "join", data, null);
        
        IDataCursor cursor = ((IData)result.getData()).getCursor();

        String doctypes[] = ((JoinCondition) condition).getDocumentArray();
    	for (int i=0; i<doctypes.length; i++) {
    		Values val = docs.getValues(doctypes[i]);
    		if(val != null) {
        		DispatcherMessage message = new DispatcherMessage(null);
        		message.setValues(val);
                IDataUtil.put(cursor, doctypes[i], (IData)message.getData());
    		}
    	}

        IDataUtil.put(cursor, msg.getType(), (IData)msg.getData());

        cursor.destroy();
    	
    	return result;
    }
    
    
    /**
     * Reads the messageStore field of the current ProcessingState directly.
     */
    public Object getMessageStore() {
        return this.processState.messageStore;
    }

    public void setMessageStore(Object ims) {
        this.processState.messageStore = ims;
    }

    public ProcessingState getProcessingState() {
        return this.processState;
    }
    
    /**
     * Replaces the ProcessingState wholesale; later flag setters and setFromData write into the
     * new object.
     */
    public void setProcessingState(ProcessingState ps) {
        this.processState = ps;
    }


    /**
     * Synchronized so concurrent callers share one Session, named after the trigger's full name
     * and bound to the default iContext.
     */
    public synchronized Session getSession() {
        if (session == null) {
            session = new Session(getNSName().getFullName());
            iContext ic = iContext.getDefault();
            //set the IContext to the Default (local) IContext
            session.setIContext(ic);
        }
        return session;
    }


    /**
     * Returns true in every case, including when no manager is set and nothing is registered.
     */
    public boolean register() {
        if (manager != null)
            manager.registerTrigger(this);
        return true;
    }

    public boolean unregister() {
        if (manager != null)
            manager.unregisterTrigger(this);
        return true;
    }


    /**
     * Rebuilds the trigger through PackageManager.createNode from getAsData, in the same package
     * and under the same name. Any exception makes it return null.
     */
    public Object deepClone() {
        Trigger newTrigger = null;
        
        try {
            IData data = getAsData();
            newTrigger = (Trigger)PackageManager.createNode((com.wm.app.b2b.server.Package)getPackage(),
                                                                getNSName(),
                                                                Values.use(data));
        } catch (Exception e) {
            // return null
        }
        
        return newTrigger;
    }


    /**
     * A null argument leaves the trigger unchanged.
     */
    public void setValues(Values vals) {
    	if (vals != null)
    		setFromData(vals.getIData());
    }

    /**
     * After the superclass loads the node, this method resyncs the ProcessingState flags and
     * installs a TriggerBatchACK sized by getTransportAckSize when batch transport acknowledgement
     * is on. It then forces the ordering mode to match allowsConcurrent.
     */
    public void setFromData(IData node) {
    	super.setFromData(node);
    	this.processState.setDeliveryEnabled(getDeliveryEnabled());
	    this.processState.setExecuteEnabled(getExecuteEnabled());
        
        if (isBatchTransportAck())
            this.processState.setTriggerBatchACK(
                                new TriggerBatchACK(getNSName().getFullName(), getTransportAckSize()));
        
        // ordering mode 0 is concurrent, 1 is ordered
        if(allowsConcurrent()) {
        	if(getOrderingMode() != 0) {
        		setOrderingMode(0);
        	}
        } else {
        	if(getOrderingMode() != 1) {
        		setOrderingMode(1);
        	}
        }
        try {
            // Stores a deep copy for the persist methods to edit. If the copy fails with
            // IOException, the stack trace is printed and nodeData keeps its previous value.
            this.nodeData = IDataUtil.deepClone(node);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    /**
     * Two triggers are equal when they have the same class and their getNSName results are the
     * same reference (==).
     */
    public boolean equals(Object o) {
        if (this == o)  return true;
        if (o == null || getClass() != o.getClass())  return false;
        Trigger trigger = (Trigger)o;
        if(this.getNSName() == trigger.getNSName())
            return true;
        return false;
    }


    /**
     * Hashes the full name string, so the trigger must have a name.
     */
    public int hashCode() {
        return getNSName().getFullName().hashCode();
    }
    
    
    /**
     * Unregisters and then re-registers with the manager around the superclass update. In between
     * it reapplies the execute and delivery flags through this class's setters, so the
     * ProcessingState matches the superclass values.
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
    	boolean ret = super.nodeChanged(oldName, newName);
        unregister();
        setExecuteEnabled(getExecuteEnabled());
        setDeliveryEnabled(getDeliveryEnabled());
        register();
        return ret;
    }
    
    /**
     * Uses the default broker transport's collation locale when the registered factory is a
     * BrokerTransportFactory and has a default transport. Otherwise it returns a locale with empty
     * language and country.
     */
    protected Locale getBrokerCollationLocale() {
        TransportFactory tf = CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        if (tf != null && (tf instanceof BrokerTransportFactory)) {
            BrokerTransportFactory btf = (BrokerTransportFactory)tf;
            BrokerTransport bt = btf.getDefaultTransport(); 
            if (bt != null) {
                return bt.getBrokerCollationLocale();
            }
        }
        return new Locale("", "");
    }
    
    
    /**
     * Persists the retrieval suspended flag when the trigger is
     * suspended or resumed at run time.
     */
    protected void persistRetrievalSuspended(boolean suspendFlag) throws Exception {
    	// Nothing is written when the flag already matches isRetrievalSuspended.
    	if(suspendFlag == isRetrievalSuspended()) return;
        
    	// Locking on nodeData keeps concurrent persist calls from interleaving edits of the shared
    	// copy. The flag is stored as the string "true" or "false" in the "trigger" sub-record,
    	// and then the whole node is written to the package store.
    	synchronized(nodeData){
        	IDataCursor dc = nodeData.getCursor();
        	if(!dc.first("trigger")){
        		throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
        	}        
        	IData localInfo = (IData) dc.getValue();
        	dc.destroy();
        	dc = localInfo.getCursor();
        	IDataUtil.put(dc, "retrievalSuspended", String.valueOf(suspendFlag));
        	dc.destroy();
        	updateNode();
    	}
    }        
    
    
    /**
     * Follows the same check, lock, edit and write steps as persistRetrievalSuspended, for the
     * "processingSuspended" entry.
     */
    protected void persistProcessingSuspended(boolean suspendFlag) throws Exception {
    	if(suspendFlag == isProcessingSuspended())
    		return;
    	
    	synchronized(nodeData){
	    	IDataCursor dc = nodeData.getCursor();
	    	if(!dc.first("trigger")){
	    		throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
	    	}
	    	
	    	IData localInfo = (IData) dc.getValue();
	    	dc.destroy();
	    	dc = localInfo.getCursor();
	    	IDataUtil.put(dc, "processingSuspended", String.valueOf(suspendFlag));
	    	dc.destroy();
	    	updateNode();
	    }
    }     
    
    
    /**
     * Writes only the non-null, non-empty arguments, unparsed, to "docsPrefetchMax",
     * "docsPrefetchMin" and "maxConcurrentThreads" respectively. updateNode runs even when all
     * three are empty. A missing "trigger" sub-record throws NSException here.
     */
    public void persistRunTimeProperties(String queueCapacity, String queueRefillLevel, String maxExecutionThreads) throws NSException {
    	synchronized (nodeData) {
		IDataCursor dc = nodeData.getCursor();
		if (!dc.first("trigger")) {
		    throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
		}
		IData localInfo = (IData) dc.getValue();
		dc.destroy();
		dc = localInfo.getCursor();
		
		if(queueCapacity != null && queueCapacity.length() > 0) {
		    	IDataUtil.put(dc, "docsPrefetchMax", queueCapacity);
		}
		if(queueRefillLevel != null && queueRefillLevel.length() > 0) {
		    	IDataUtil.put(dc, "docsPrefetchMin", queueRefillLevel);
		}
		if(maxExecutionThreads != null && maxExecutionThreads.length() > 0) {
	    		IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
		}
		
		dc.destroy();
		updateNode();
    	}
    }     

    
    
    /**
     * Looks up the server Package by this trigger's package name and has its store update the
     * description for this trigger's name from nodeData.
     */
    private void updateNode() {
    	com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
    	PackageStore pkgStore = pkg.getStore();
    	pkgStore.updateDescription(getNSName(), nodeData);
    }
    
    
    /**
     * Scans message.getData for an "_env" entry and then scans that envelope for a "destId" key; a
     * non-null destId value counts as delivered. Unlike getActivationKey, it reads the data
     * without decoding, and a message with no envelope gives false.
     */
    private boolean checkIfDelivered(IMessage message) {
		boolean isDelivered = false;
		IData msgData = (IData)message.getData();
		IDataCursor cursor = msgData.getCursor();
		String key = null;
		IData envData = null;
        
		while (cursor.next()) {
			key = cursor.getKey();
			if(key.equals("_env")) {
				envData = (IData)cursor.getValue();
				break;
			}
		}
        
		if(envData != null) {
			IDataCursor envCursor = envData.getCursor();
			while (envCursor.next()) {
				String envKey = envCursor.getKey();
				if (envKey.equals("destId")) {
					Object destId = envCursor.getValue();
					if (destId != null) {
						isDelivered = true;
					}
				}
			}
		}
        
		return isDelivered;
	}

}
