package com.wm.app.b2b.server.dispatcher.trigger;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;

	/**
	 * Programatic API for manipulating Trigger objects. It consolidates state that
	 * is held in multiple places.
	 */	
	public final class TriggerFacade {
	    
	    /** CONSTANT - identifies this trigger is suspended permanently. */
	    private static final String STATE_SUSPENDED = "suspended";
	    
	    /** CONSTANT - identifies this trigger is suspended temporarily. */
	    private static final String STATE_SUSPENDED_TEMP = STATE_SUSPENDED + "-temp";
	        
	    /** CONSTANT - identifies this trigger is active permanently */
	    private static final String STATE_ACTIVE = "active";
	    
	    /** CONSTANT - identifies this trigger is active temporarily */
	    private static final String STATE_ACTIVE_TEMP = STATE_ACTIVE + "-temp";
	    
	    /* Trigger instance which is actively managed by this facade. */
	    private Trigger _trigger;
	    
	    /* Cache the name of the trigger for quick access. */
	    private String _triggerName;    
	    
	    /**
	     * Create a new facade for the named trigger.
	     * 
	     * @throws ServiceException Indicates invalid parameters.
	     */
	    public TriggerFacade(String triggerName) throws ServiceException {
	        
	        if( triggerName == null || triggerName.length() < 1 ) {
	            throw new ServiceException( 
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER,
	                    "", /* no suffix */
	                    "triggerName");
	        }
	      
	        
	        // The trigger is looked up before the null check, and the name is cached first. A name
	        // that is not found is rejected as TRIGGER_NOT_FOUND, so an instance never holds a
	        // null trigger.
	        TriggerManager tm = TriggerManager.getDefault();
	        _trigger = tm.getTrigger(triggerName);
	        _triggerName = triggerName;
	        
	        if( _trigger == null ) {
	            throw new ServiceException( 
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.TRIGGER_NOT_FOUND,
	                    "", /* no suffix */ 
	                    triggerName);
	        }
	    }  
	    
	    /**
	     * Create a new facade for the application specified trigger.
	     * 
	     * @throws ServiceException Indicates invalid parameters.
	     */
	    public TriggerFacade(Trigger trigger) throws ServiceException {
	        
	        if( trigger == null ) {
	            throw new ServiceException( 
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER,
	                    "", /* no suffix */ 
	                    "trigger");
	        }
	        
	        _trigger = trigger;
	        // The cached name is taken from the trigger's namespace name. It must match the key
	        // used by the strategy lookups and by NSLockManager.
	        _triggerName = trigger.getNSName().getFullName();
	    }    
	    
	    /** 
	     * Get the name of the trigger (name space name) 
	     */
	    public String getTriggerName() {
	        return _triggerName;
	    }
	    
	    /** 
	     * Get the current run time status for this trigger.
	     * 
	     * @throws ServiceException Indicates run time exception.
	     */
	    public TriggerRunTimeStatus getTriggerRunTimeStatus()
	        throws ServiceException {
	        return new TriggerRunTimeStatus();    
	    }
	    
	    /** 
	     * Get trigger throttle values (if in effect).
	     */
	    public TriggerThrottleValues getTriggerThrottleValues() {
	        return new TriggerThrottleValues();    
	    }    
	    
	    /**
	     * Get the conditions associated with this trigger.
	     */
	    public ICondition[] getConditions() {
	        return (_trigger.getConditions());
	    }

	    /**
	     * Get the maximum number of document that the trigger will prefetch.
	     */
	    public int getMaxDocsPrefetch() {
	        return _trigger.getMaxDocsPrefetch();
	    }

	    /**
	     * Get the minimum number of document that the trigger will prefetch.
	     */
	    public int getMinDocsPrefetch() {
	        return _trigger.getMinDocsPrefetch();
	    }

	    /**
	     * Get the name of the resource monitoring service
	     */
	    public NSName getResourceMonitoringSvcName() {
	        return _trigger.getResourceMonitoringSvcName();
	    }

		/**
		 * Get the redelivery failure action to use for failures to the instance
		 * worker service and for documents that exceed the max redelivery count.
		 */
	    public int getRedeliveryFailureAction() {
	        return _trigger.getRedeliveryFailureAction();
	    }

	    /**
	     * Get the number of broker events that will trigger an ack.
	     */
	    public int getTransportAckSize() {
	        return _trigger.getTransportAckSize();
	    }

		/**
		 * Get the maximum number of threads that will execute the instance worker svc
		 */
	    public int getMaxConcurrentThreads() {
	        return _trigger.getMaxConcurrentThreads();
	    }

	    /**
	     * Get the priority processing indicator value.
	     */
	    public boolean isPriorityEnabled() {
	        return _trigger.getPriorityProcessingInd();
	    }

	    /**
	     * Get the join time out period.
	     */
	    public long getJoinTimeout() {
	        return _trigger.getJoinTimeout();
	    }

	    /**
	     * Get the resolution history time to live period. 
	     */
	    public long getResolutionHistoryTTL() {
	        return _trigger.getResolutionHistoryTTL();
	    }

	    /**
	     * Get the resolver service name.
	     */
	    public NSName getResolverServiceName() {
	        return _trigger.getResolverServiceName();
	    }

	    /**
	     * Get the maximum delivery attempts indicator 
	     */
	    public int getMaxDeliveryAttempts() {
	        return _trigger.getMaxDeliveryAttempts();
	    }

	    /**
	     * Get the delay period for redelivery attempts.
	     */
	    public long getRedeliveryDelay() {
	        return _trigger.getRedeliveryDelay();
	    }

	    /**
	     * Get the name of the resume task service (the resource monitoring service).
	     */
	    public NSName getResumeTaskSvcName() {
	        // Returns the same name as getResourceMonitoringSvcName, since both read the trigger's
	        // resource monitoring service name.
	        return _trigger.getResourceMonitoringSvcName();
	    }

	    /**
	     * Get the automatic in-doubt detection indicator value.
	     */
	    public boolean isInDoubtDetection() {
	        return _trigger.getInDoubtDetection();
	    }

	    /**
	     * Get the consult processing history indicator value.
	     */
	    public boolean isResolveWithHistory() {
	        return _trigger.getResolveWithHistory();
	    }

		/**
		 * Get the concurrent processing indicator value.
		 */
	    public boolean isConcurrent() {
	        return _trigger.allowsConcurrent();
	    }

		/**
		 * Get the execution enabled indicator for this trigger.
		 */
	    public boolean isExecuteEnabled() {
	        return _trigger.getExecuteEnabled();
	    }

		/**
		 * Get the serial suspend on error indicator value for this trigger.
		 */
	    public boolean isSerialSuspendOnError() {
	        return _trigger.getSerialSuspendOnError();
	    }
	    
	    /**
	     * Get the lock status of this trigger.
	     */
	    public boolean isNodeLocked() {
	        return NSLockManager.isLocked(_triggerName);
	    } 

	    /**
	     * Get the state of temporary suspension for input to this trigger.
	     * 
	     * @throws Exception  Indicates exception.
	     */
	    public boolean isRetrievalSuspendedTemp() throws Exception {
	        TriggerInputControl tic = getTriggerInputControl(_triggerName);
	        return tic.isSuspended();
	    } 

	    /**
	     * Get the state of temporary suspension for processing of this trigger.
	     * 
	     * @throws Exception  Indicates exception.
	     */
	    public boolean isProcessingSuspendedTemp() throws Exception {
	        TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
	        return toc.isSuspended();
	    }   

	        
	    /**
	     * Suspend or resume processing for this trigger.
	     * 
	     * @param suspendFlag If true suspends trigger processing, otherwise
	     * resumes trigger processing.
	     * @param persistFlag If true then suspend or resume is permanent.
	     * @throws ServiceException Indicates exception.
	     */
	    public void setProcessingSuspended(
	            boolean suspendFlag, boolean persistFlag)
	        throws ServiceException {

	        // Delegates with force set to false, so callers of this overload are always subject to
	        // the node lock check.
	        setProcessingSuspended(
	                suspendFlag, persistFlag, /* force */ false);
	      
	    }

	    /**
	     * Suspend or resume processing for this trigger.
	     * 
	     * @param suspendFlag If true suspends trigger processing, otherwise
	     * resumes trigger processing.
	     * @param persistFlag If true then suspend or resume is permanent.
	     * @param force If true then skip node lock check and force change
	     * @throws ServiceException Indicates exception.
	     */
	    public void setProcessingSuspended(
	            boolean suspendFlag, boolean persistFlag, boolean force)
	        throws ServiceException {     
	    	
	    	// A locked node blocks the change unless force is set. Force skips the lock check
	    	// entirely and still applies both the in-memory and persisted changes.
	    	if(!force && isNodeLocked()) {
	            throw new ServiceException(
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.TRIGGER_IS_LOCKED,
	                    "", 
	                    _triggerName);
	        }
	        
	        // The dispatcher-wide output throttle is read as a percentage before the control is
	        // touched. Only a value below 100 changes anything, and only when resuming.
	        int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();           
	        TriggerOutputControl toc = getTriggerOutputControl(_triggerName);

	        // Check the output suspend state.
	        if (toc == null) {
	            if (suspendFlag) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_SUSPEND,
	                        "", 
	                        new String[]{"processing", _triggerName});    
	            }
	            else {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_RESUME,
	                        "", 
	                        new String[]{"processing", _triggerName});   
	            }             
	        }
	         
	        // Suspend or resume processing (in memory).
	        try {                              
	            if (suspendFlag) {
	                toc.suspend();
	            }
	            else {
	                toc.resume();                
	                // Resuming restores full capacity, so a dispatcher-wide throttle below 100 is
	                // applied again right away. For example, a max of 60 steps this control down
	                // by 40, which keeps a resumed trigger in line with the global throttle.
	                if( outputThrottle<100) {
	                    try {
	                        toc.stepDown(100 - outputThrottle);
	                    } catch (Exception ex) {                                    
	                        // A failure while stepping down leaves the trigger resumed but
	                        // unthrottled. It is wrapped as a plain ServiceException, not as
	                        // UNABLE_TO_RESUME_EX.
	                        throw new ServiceException(ex);
	                    }
	                }
	            }
	        }
	        catch (ControlException cex) {
	            if (suspendFlag) {
	                String[] args = 
	                    {"processing", _triggerName, cex.toString()}; 

	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX,
	                        "", 
	                        args);
	            }
	            else {
	                String[] args = 
	                    {"processing", _triggerName, cex.toString()};        
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_RESUME_EX,
	                        "", 
	                        args);
	            }
	        }

	        // Persist suspend or resume state.
	        if (persistFlag) {
	            try {
	                // The store is written before the Trigger field is updated. If the write
	                // fails, the in-memory trigger keeps its previous permanent state while the
	                // control has already changed.
	                _trigger.persistProcessingSuspended(suspendFlag);
	                _trigger.setProcessingSuspended(suspendFlag);
	            } 
	            catch (Exception ex) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE,
	                        "", 
	                        new String[]{_triggerName, ex.toString()});
	            }
	        }                   
	    }   
	    
	    /**
	     * Suspend or resume broker consumption for this trigger.
	     * 
	     * @param suspendFlag If true suspends trigger retrieval, otherwise
	     * resumes trigger retrieval.
	     * @param persistFlag If true then suspend or resume is permanent.
	     * @throws ServiceException Indicates exception.
	     */
	    public void setRetrievalSuspended(
	            boolean suspendFlag, boolean persistFlag)
	        throws ServiceException {
	        
	        // Delegates with force set to false, so callers of this overload are always subject to
	        // the node lock check.
	        setRetrievalSuspended(
	                suspendFlag, persistFlag, /* force */ false);
	      
	    }
	    
	    /**
	     * Suspend or resume broker consumption for this trigger.
	     * 
	     * @param suspendFlag If true suspends trigger retrieval, otherwise
	     * resumes trigger retrieval.
	     * @param persistFlag If true then suspend or resume is permanent.
	     * @param force If true then skip node lock check and force change
	     * @throws ServiceException Indicates exception.
	     */
	    public void setRetrievalSuspended(
	            boolean suspendFlag, boolean persistFlag, boolean force)
	        throws ServiceException {
	       
	        if(!force && isNodeLocked()) {
	            throw new ServiceException(
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.TRIGGER_IS_LOCKED,
	                    "", 
	                    _triggerName);
	        }
	        
	        // The inbound throttle percentage is read up front. It is applied only on resume, and
	        // only when it is below 100.
	        int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();       
	        TriggerInputControl tic = getTriggerInputControl(_triggerName);

	        if (tic == null) {
	            if (suspendFlag) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_SUSPEND,
	                        "", 
	                        new String[]{"retrieval", _triggerName});
	            }
	            else {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_RESUME,
	                        "", 
	                        new String[]{"retrieval", _triggerName});
	            }      
	        }

	        // Get the broker transport.
	        BrokerTransportFactory btf =
	            (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");           
	        // The broker client id is derived from the trigger's namespace name, and the transport
	        // is looked up by that id. No null check is done on the transport before
	        // getBrokerClient is called.
	        String brokerClientId = 
	            btf.resolveTriggerName(NSName.create(this.getTriggerName()));
	        BrokerTransport brokerTransport = 
	            (BrokerTransport)btf.getTransport(brokerClientId);
	        BrokerClient bClient = brokerTransport.getBrokerClient();       
	        
	        // Suspend or resume broker consumption (in memory).
	        try {
	            if (suspendFlag) {
	                // Order matters here. The input control is suspended first so that no new
	                // retrieval is scheduled. Then any blocking getEvents on the shared client is
	                // cancelled. Finally, the transport is flagged so it does not reissue the
	                // call.
	                tic.suspend();
	                // cancel getEvents.
	                synchronized(bClient) {
	                    try {
	                        // A broker failure to cancel is swallowed, so suspension still
	                        // proceeds and the transport is still flagged.
	                        bClient.cancelGetEvents();
	                    }
	                    catch (BrokerException e) {
	                        // Ignore broker exceptions.
	                    }
	                }
	                brokerTransport.setGet_events_suspended(true);
	            }
	            else {
	                // On resume the order is reversed. The transport flag is cleared before the
	                // control resumes, so retrieval is not restarted while the transport still
	                // refuses to get events.
	                brokerTransport.setGet_events_suspended(false);                
	                tic.resume();
	                // Check for and apply any previous throttle values.
	                if( inputThrottle<100) {
	                    try {
	                        // For example, an inbound max of 75 steps the control down by 25 after
	                        // resume.
	                        tic.stepDown(100 - inputThrottle);
	                    } catch (Exception ex) {                                    
	                        throw new ServiceException(ex);
	                    }
	                }
	            }
	        }
	        catch (ControlException cex) {
	            if (suspendFlag) {
	                String[] args = {"retrieval", _triggerName, cex.toString()};
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX,
	                        "", 
	                        args);
	            }
	            else {
	                String[] args = {"retrieval", _triggerName, cex.toString()};
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_RESUME_EX,
	                        "", 
	                        args); 
	            }
	        }

	        // Persist the suspension or resumption (persist to disk)
	        if (persistFlag) {
	            try {
	                // The store is written before the in-memory Trigger flag. A failed write
	                // leaves the permanent flag unchanged while the in-memory control is already
	                // switched.
	                _trigger.persistRetrievalSuspended(suspendFlag);
	                _trigger.setRetrievalSuspended(suspendFlag);
	            } 
	            catch (Exception ex) {
	                throw new ServiceException(                         
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE,
	                        "", 
	                        new String[]{_triggerName, ex.toString()});
	            }
	        }
	    }
	    
		/**
		 * Set run time properties for the trigger.
		 */
	    public void setRunTimeProperties( 
	            String queueCapacity, String queueRefillLevel, 
	            String maxExecutionThreads)   
	        throws ServiceException {

	        // This method has no force option, so a locked node always rejects runtime property
	        // changes.
	        if(isNodeLocked()) {
	            throw new ServiceException(
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.TRIGGER_IS_LOCKED,
	                    "" /* no suffix */,    
	                    _triggerName);
	        }
	        
	        int queueCapacityInt; 
	        int queueRefillLevelInt;
	        int maxExecutionThreadsInt;
	        
	        // An empty or null argument falls back to the trigger's current setting. Validation
	        // therefore always checks the complete resulting combination, not just the supplied
	        // values.
	        try {
	            if( queueCapacity != null 
	                     && queueCapacity.length() > 0  ) {
	                queueCapacityInt = Integer.parseInt(queueCapacity);
	            }
	            else {
	                queueCapacityInt = _trigger.getMaxDocsPrefetch();            
	            }
	         
	            if( queueRefillLevel != null 
	                    && queueRefillLevel.length() > 0 ) {
	                queueRefillLevelInt = Integer.parseInt(queueRefillLevel);
	            }
	            else {
	                queueRefillLevelInt = _trigger.getMinDocsPrefetch();            
	            }
	      
	            if( maxExecutionThreads != null 
	                    && maxExecutionThreads.length() > 0 ) {
	                maxExecutionThreadsInt = Integer.parseInt(maxExecutionThreads);
	            }
	            else {
	                maxExecutionThreadsInt = _trigger.getMaxConcurrentThreads();            
	            }          
	            
	            // Check for valid values.
	            if( maxExecutionThreadsInt < 1) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE,
	                        "", 
	                        "maxExecutionThreadsInt");
	            }
	            
	            if( queueCapacityInt < 1) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE,
	                        "", 
	                        "queueCapacityInt");
	            }
	            
	            // A refill level of zero is allowed, even though the message key used for
	            // rejection is NUMBER_MUST_BE_POSITIVE.
	            if( queueRefillLevelInt < 0) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE,
	                        "", 
	                        "queueRefillLevelInt");
	            }
	            
	            if( maxExecutionThreadsInt > queueCapacityInt) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.EXTHREADS_CANT_EXCEED_CAP,
	                        "" );
	            }
	   
	            if( queueRefillLevelInt > queueCapacityInt) {
	                throw new ServiceException(
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.REFILL_CANT_EXCEED_CAP,
	                        "");
	            }            
	        } 
	        catch( NumberFormatException nfex) {
	            // A non-numeric argument is rejected before anything is persisted or applied.
	            throw new ServiceException(nfex);    
	        }

	        // persist the changes.
	        try {
	            // The original strings are persisted, not the parsed or defaulted values, so empty
	            // arguments are passed through as given.
	            _trigger.persistRunTimeProperties (
	                    queueCapacity, queueRefillLevel, maxExecutionThreads);
	        }
	        catch (Exception ex) {
	            throw new ServiceException(
	                    DispatchExceptionBundle.class,
	                    DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE,
	                    "", 
	                    new String[]{_triggerName, ex.toString()});          
	        }

	        // Only the fields that were actually supplied are applied. Capacity and refill changes
	        // affect retrieval, and thread count changes affect processing. Each side is reset
	        // only if it changed.
	        boolean retrievalChangeFlag = false;
	        boolean processingChangeFlag = false;
	            
	        // Apply possible modifications.
	        if( queueCapacity != null 
	                && queueCapacity.length() > 0  ) {
	            _trigger.setMaxDocsPrefetch(Integer.parseInt(queueCapacity));   
	            retrievalChangeFlag = true;
	        }
	        if( queueRefillLevel != null 
	                && queueRefillLevel.length() > 0 ) {
	            _trigger.setMinDocsPrefetch(Integer.parseInt(queueRefillLevel));
	            retrievalChangeFlag = true;
	        }
	        if( maxExecutionThreads != null 
	                && maxExecutionThreads.length() > 0 ) {
	            _trigger.setMaxConcurrentThreads(Integer.parseInt(maxExecutionThreads));
	            processingChangeFlag = true;
	        }
	
	        // If retrieval settings changed
	        if (retrievalChangeFlag) {
	            // Reset throttle values unless retrieval is suspended
	            TriggerInputControl tic = 
	                getTriggerInputControl(_triggerName);
	            if (tic != null) {  
	                // If the suspended state cannot be read, the input is treated as suspended and
	                // left untouched.
	                boolean isSuspended = true;                  
	                try {
	                    isSuspended = tic.isSuspended();
	                }
	                catch (ControlException ce) {
	                    ce.printStackTrace();
	                }
	                if (!isSuspended) {
	                    // Reset discards any current throttle, so the global inbound throttle
	                    // percentage is re-applied afterwards.
	                    tic.reset();
	                    // Check for and apply any previous throttle values.
	                    int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();
	                    if( inputThrottle<100) {
	                        try {
	                            tic.stepDown(100 - inputThrottle);
	                        } catch (Exception ex) {                                    
	                            throw new ServiceException(ex);
	                        }
	                    }
	                }
	            }
	        }
	        
	        // If processing settings changed
	        if (processingChangeFlag) {
	            // Reset throttle values unless processing is suspended
	            TriggerOutputControl toc = 
	                getTriggerOutputControl(_triggerName);
	            if (toc != null) {
	                // If the suspended state cannot be read, the output is treated as suspended
	                // and no reset is done.
	                boolean isSuspended = true; 
	                try {
	                    isSuspended = toc.isSuspended();
	                }
	                catch (ControlException ce) {
	                    ce.printStackTrace();
	                }
	                if (!isSuspended) {
	                    try { 
	                        // Reset discards any current throttle, so the global output throttle
	                        // is re-applied afterwards. For example, a max of 50 steps down by 50.
	                        toc.reset();
	                    } catch (Exception ex) {                                    
	                        throw new ServiceException(ex);
	                    }
	                    // Check for and apply any previous throttle values.
	                    int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();
	                    if( outputThrottle<100) {
	                        try {
	                            toc.stepDown(100 - outputThrottle);
	                        } catch (Exception ex) {                                    
	                            throw new ServiceException(ex);
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    /**
	     * Get the number of messages in the queue.
	     * @throws TSException Indicates a message store exception.
	     * @throws PersistenceException Indicates exception during persistence.
	     */
	    private int getQueueCount(Object store)
	        throws TSException, PersistenceException {
	        // A null store counts as zero documents. A store that is not an IMessageStore is cast
	        // to SimpleQueue, and any other type fails with ClassCastException.
	        int count = 0;
	        
	        if ( store != null ) {
	            if ( store instanceof IMessageStore ) {
	                count = ((IMessageStore)store).getMsgStoreSize();
	            } 
	            else {
	                count = ((SimpleQueue)store).size();
	            }
	        }
	        
	        return count;
	    }
	    
	    /**
	     * A utility method for getting the trigger output control.
	     * @throws ServiceException 
	     */
	    private TriggerOutputControl getTriggerOutputControl(String triggerName)
	        throws ServiceException {    
	        TriggerOutputControl toc = null;
	        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
	        // A missing strategy instance or an unknown trigger yields null rather than an
	        // exception. Callers must check for null.
	        if( tds != null) {
	            try {
	                toc = (TriggerOutputControl)tds.find(triggerName);
	            } catch (ControlException ce) {
	                throw new ServiceException(ce);
	            }
	        }
	        return toc;
	    }   
	    
	    /**
	     * A utility method for getting the trigger input control.
	     * @throws ServiceException 
	     */
	    private TriggerInputControl getTriggerInputControl(String triggerName)
	        throws ServiceException {
	          
	        TriggerInputControl tic = null;
	        InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
	        // A missing strategy instance or an unknown trigger yields null rather than an
	        // exception. Callers must check for null.
	        if ( ibds != null) {
	            try {
	                tic = (TriggerInputControl)ibds.find(triggerName);
	            } 
	            catch (ControlException ce) {
	                throw new ServiceException(ce);
	            }
	        }
	        
	        return tic;
	    }      
	  
	    
	    /**
	     * Value class for providing trigger run-time status.
	     * NOTE: this is an inner class since instances need to access outer
	     *       trigger class.
	     */  
	    public class TriggerRunTimeStatus { 
	        private int activeThreadCount = 0;
	        private int volatileQueueCount = 0;
	        private int persistedQueueCount = 0;
	      
	        private String processingState;
	        private String retrievalState;
	        
	        /** 
	         * Constructor 
	         * @throws ServiceException Indicates run time exception.
	         */
	        private TriggerRunTimeStatus()
	            throws ServiceException {
	            
	            boolean isProcessingSuspended = false;
	            boolean isRetrievalSuspended = false;
	            
	            // Get trigger output detail.
	            TriggerOutputControl toc = 
	                getTriggerOutputControl(_triggerName);   
	            // Both controls must exist for a status to be produced, so the status of a trigger
	            // without live controls always throws.
	            if( toc == null) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS,
	                        "", 
	                        _triggerName );
	            }        
	
	            // Get trigger input detail.
	            TriggerInputControl tic = getTriggerInputControl(_triggerName);
	            if( tic == null) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class,
	                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS,
	                        "", 
	                        _triggerName );
	            }        
	            
	            // Interrogate trigger input for temporary suspension.
	            try {
	                isRetrievalSuspended = tic.isSuspended();              
	            }
	            catch (ControlException cex) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class, 
	                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX, 
	                        "", 
	                        new String[]{_triggerName, cex.toString()});
	            }
	            
	            // Interrogate trigger for temporary suspension limits 
	            //     and active threads. 
	            try {
	                activeThreadCount = toc.getActive();
	                isProcessingSuspended = toc.isSuspended();
	            }
	            catch (ControlException cex) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class, 
	                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX, 
	                        "", 
	                        new String[] {_triggerName, cex.toString()});
	            }        
	         
	            // Set the retrieval state.
	            if (isRetrievalSuspended) {
	                // The state string combines two sources. The control gives the current
	                // in-memory state, and the Trigger gives the persisted intent. For example,
	                // suspended in memory but not persisted yields "suspended-temp", and active in
	                // memory but persisted as suspended yields "active-temp".
	                if (_trigger.isRetrievalSuspended()){
	                    retrievalState = STATE_SUSPENDED;                 
	                }
	                else {
	                    retrievalState = STATE_SUSPENDED_TEMP;                 
	                }
	            }
	            else {
	                if (!_trigger.isRetrievalSuspended()) {
	                    retrievalState = STATE_ACTIVE;
	                }
	                else {
	                    retrievalState = STATE_ACTIVE_TEMP;                 
	                }
	            }
	            
	            // Set the processing state.
	            if (isProcessingSuspended) {
	                // The processing state follows the same combination as retrieval. The
	                // control's live flag is compared against the Trigger's persisted flag.
	                if (_trigger.isProcessingSuspended()) {
	                    processingState = STATE_SUSPENDED;                 
	                }
	                else {
	                    processingState = STATE_SUSPENDED_TEMP;
	                }
	            }
	            else {
	                if (!_trigger.isProcessingSuspended()) {
	                    processingState = STATE_ACTIVE;
	                }
	                else {
	                    processingState = STATE_ACTIVE_TEMP;                 
	                }            
	            }
	
	            // Get the processing state (from trigger)
	            ProcessingState ps = _trigger.getProcessingState();
	            
	            // Any failure while reading either store is reported as a status failure. Both
	            // counts stay zero in that case, but the exception is raised, so no status object
	            // is returned.
	            try {
	                // Get queue size values.  
	                volatileQueueCount = getQueueCount(
	                        ps.getVolatileMessageStore());             
	                persistedQueueCount = getQueueCount(
	                        ps.getMessageStore());
	                
	            } 
	            catch (Exception ex) {
	                throw new ServiceException( 
	                        DispatchExceptionBundle.class, 
	                        DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX, 
	                        "", 
	                        new String[]{_triggerName, ex.toString()});
	            }
	    
	        }
	        
	        /** 
	         * Get the value of the current number of active threads 
	         */
	        public int getActiveThreadCount() {
	            return activeThreadCount;
	        }
	        
	        /**
	         *  Get the processing state of the trigger.
	         * @return STATE_ACTIVE | STATE_ACTIVE_TEMP | STATE_SUSPENDED
	         *  | STATE_SUSPENDED_TEMP
	         */ 
	        public String getProcessingState() {
	            return processingState;
	        }
	        
	        /**
	         *  Get the retrieval state of the trigger.
	         * @return STATE_ACTIVE | STATE_ACTIVE_TEMP | STATE_SUSPENDED
	         *  | STATE_SUSPENDED_TEMP
	         */ 
	        public String getRetrievalState() {
	            return retrievalState;
	        }
	        /** 
	         * Get the number of persisted documents in the retrieval queue for this trigger 
	         */
	        public int getPersistedQueueCount() {
	            return persistedQueueCount;
	        }   
	        
	        /** 
	         * Get the number of volatile documents in the retrieval queue for this trigger
	         */
	        public int getVolatileQueueCount() {
	            return volatileQueueCount;
	        }
	        
	    }
	    
	    /**
	     * Value class for providing trigger throttle values.
	     * NOTE: this is an inner class since instances need to access outer
	     *       trigger class.
	     */  
	    public class TriggerThrottleValues { 
	        int maxDocsPrefetchThrottle;
	        int minDocsPrefetchThrottle;
	        int maxConcurrentThreadsThrottle;
	            
	        /** 
	         * Constructor, attempts to obtain current throttle values for this trigger. 
	         */
	        private TriggerThrottleValues() {
	            
	            // Preload with trigger settings.
	            this.maxDocsPrefetchThrottle =
	                _trigger.getMaxDocsPrefetch();
	            this.minDocsPrefetchThrottle =
	                _trigger.getMinDocsPrefetch();  
	            this.maxConcurrentThreadsThrottle = 
	                _trigger.getMaxConcurrentThreads();    
	            
	            // Override with any active throttle values.
	            try {
	                       
	                // Get trigger input control.
	                TriggerInputControl tic = getTriggerInputControl(_triggerName);        
	                
	                // Get trigger output control.
	                TriggerOutputControl toc = getTriggerOutputControl(_triggerName);   
	                
	                // Any failure here, including a null control causing a NullPointerException,
	                // keeps the configured values. If tic succeeds but toc is null, the two
	                // prefetch values are the live throttles while the thread value remains the
	                // configured setting.
	                this.maxDocsPrefetchThrottle = tic.getMax();
	                this.minDocsPrefetchThrottle = tic.getMin();
	                this.maxConcurrentThreadsThrottle = toc.getMax();                   
	                   
	            }
	            catch (Exception ex) {
	                // Ignore, using base values
	            }
	        }
	        
	        /** 
	         * Get the current maximum number of concurrent threads allowed for this trigger 
	         */
	        public int getMaxConcurrentThreadsThrottle() {
	            return maxConcurrentThreadsThrottle;
	        }
	        
	        /** 
	         * Get the current maximum number of documents to prefetch for this trigger 
	         */
	        public int getMaxDocsPrefetchThrottle() {
	            return maxDocsPrefetchThrottle;
	        }   
	        
	        /** 
	         * Get the current minimum number of documents to prefetch for this trigger 
	         */
	        public int getMinDocsPrefetchThrottle() {
	            return minDocsPrefetchThrottle;
	        }
	        
	    }
	}
