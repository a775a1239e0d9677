package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Controls retrieving the documents from the consumer and staying below the prefetch limit,
 * the throttling. It also schedules the retrieval tasks to be performed in the dispatcher framework.
 *
 */
public class TriggerInputControl implements IControlObject {

	private static final boolean _debug = false;
	// trigger associated with this controller
	private String _identity;
	private int _maxNum = 10;
	private int _minNum = 4;
	private Trigger _trigger;
	private boolean _isRunnable = true;
	private int _stepSize = 0;
	// this relates to whether this trigger has been
	// suspended or not
	public Throttle _executorCount;
	// used for a brokered trigger to uniquely identify the appropriate
	// BrokerTransport associated with the trigger
	private String _brokerClientId;
	// used for brokered triggers to determine the state of the broker
	private BrokerTransportFactory _brokerTransportFactory;
	private IDmRetrievalTask _timerTask;
	private Object _timerTaskLock;
	private boolean _hasWork = false;
	private IDmConsumer _consumer;
	private IDispatcherManager _dm;

    private static final long DEFAULT_DELAY_INCREMENT_INTERVAL = 10000L;
    public static final String WATT_KEY_DELAY_INCREMENT_INTERVAL = "watt.server.control.triggerInputControl.delayIncrementInterval";
    private static long DELAY_INCREMENT_INTERVAL;

    public static final String WATT_KEY_DELAYS = "watt.server.control.triggerInputControl.delays";
    private static final String DEFAULT_DELAYS = "500,1000,1500,5000";
    private static long [] DELAYS;

	static {
		 try {
		        String str = null;
		        // Config.getProperty takes the default first and the key second; the default is
		        // turned into a string so both sources parse the same way.
		        str = Config.getProperty(String.valueOf(DEFAULT_DELAY_INCREMENT_INTERVAL), WATT_KEY_DELAY_INCREMENT_INTERVAL);
		        DELAY_INCREMENT_INTERVAL = Integer.parseInt(str);

		        // guaranteed to have some value
			 	str = Config.getProperty(String.valueOf(DEFAULT_DELAYS), WATT_KEY_DELAYS);
		        // A delay list of "500,1000,1500,5000" becomes four entries; a non-numeric entry
		        // throws and the whole list falls back to the built-in values.
		        StringTokenizer st = new StringTokenizer(str, ",");
		        Vector l = new Vector();
		        while(st.hasMoreElements()) {
		        	l.add(st.nextElement());
		        }
		        
		        // An empty or comma-only setting leaves DELAYS with zero entries; Sleeper then
		        // catches the index failure and returns 5000 ms.
		        DELAYS = new long[l.size()];
		        for(int i=0; i < l.size(); ++i) {
		        	String elem = (String) l.elementAt(i);
		        	DELAYS[i] = Long.parseLong(elem);
		        }
		        
		 } catch(Exception e) {
			 	// revert to hardcoded default values
			    DELAY_INCREMENT_INTERVAL = DEFAULT_DELAY_INCREMENT_INTERVAL;
	        	// These must match DEFAULT_DELAYS so a bad setting behaves the same as no setting.
	        	long[] tmpl = {500,1000,1500,5000};
	        	DELAYS = tmpl;
		 }
	}

    /**
     * Create the control object for the trigger.
     * @param trigger
     * @param maxNum The prefetch maximum
     * @param minNum the prefetch minimum
     * @param dm the dispatcher manager
     */
	public TriggerInputControl(Trigger trigger, int maxNum, int minNum, IDispatcherManager dm) throws CommException {
		_dm = dm;
		_consumer = _dm.getDmConsumer(trigger, this);
		_trigger = trigger;
		_identity = trigger.getNSName().getFullName();
		_maxNum = maxNum;
	    _minNum = minNum;
	    // a single retrieval thread, none if suspended or no prefetch
	    if ( _maxNum == 0 || trigger.isRetrievalSuspended()){
	    	// A high limit of 0 is what isSuspended reads as suspended, so a zero prefetch maximum
	    	// starts the trigger suspended.
	    	_executorCount = new Throttle(0, 0, true);
	    } else {
	    	// At most one retrieval may be pending at a time for this trigger.
	    	_executorCount = new Throttle(1, 0, true);
	    }

	    trigger.getProcessingState();

	    _timerTaskLock = new Object();
	    // see if we used the brokered transport
    	TransportFactory tf = _dm.getTransportFactory();
    	if (tf instanceof BrokerTransportFactory) {
    		_brokerTransportFactory = (BrokerTransportFactory) tf;
    		_brokerClientId = _brokerTransportFactory.resolveTriggerName(_trigger.getNSName());
    	}
	}

    /**
     * This is the max number of documents to prefetch.
     * @see com.wm.control.IControlObject#getMax()
     */
	public int getMax() throws ControlException {
		return _maxNum;
	}

    /**
     * This is the min number of documents to prefetch.
     * @see com.wm.control.IControlObject#getMin()
     */
	public int getMin() throws ControlException {
		return _minNum;
	}

    /**
     * The number of documents currently in the consumer's message store.
     * @throws ControlException if there is no consumer
     * @see com.wm.control.IControlObject#getActive()
     */
	public int getActive() throws ControlException {
		if(_consumer != null) {
			return _consumer.getMessageStoreSize();
		} else {
			String[] s_args = {_identity};
			throw new ControlException(DispatchExceptionBundle.STORE_MISSING,
									   "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
									   s_args);
		}	
	}

	public int getStepSize() throws ControlException {
		return _stepSize;
	}

	public boolean isSuspended() throws ControlException {
			return (_executorCount.getHighLimit()== 0)?true:false;
	}

	public boolean isActive() throws ControlException {
		return false;
	}

	public void setMax(int max) throws ControlException {
		_maxNum = max;
	}

	public void setMin(int min) throws ControlException {
		_minNum = min;
	}

	public void setStepSize(int size) throws ControlException {
		if (size < 0) {
			String[] s_args = {_identity, String.valueOf(size)};
			throw new ControlException(
					DispatchExceptionBundle.STEP_SIZE_POSITIVE,
					"com.wm.app.b2b.server.resources.DispatchExceptionBundle", s_args);
		}
		_stepSize = size;
	}

	public void setPriority(int arg0) throws ControlException {
	}

	/**
	 * This method can increase throughput by increasing the number of documents prefetched.
	 * Does nothing while suspended.
	 *
	 * @param value  an integer value that is turned into an increase percentage.
	 * @throws ControlException if value is negative.
	 */
	public void stepUp(int value) throws ControlException {
		if (isSuspended())
			return;
		
		if (value < 0) {
			String[] args = {_identity, String.valueOf(value)};
			throw new ControlException(
					DispatchExceptionBundle.STEP_SIZE_POSITIVE,
					"com.wm.app.b2b.server.resources.DispatchExceptionBundle", args);
		}
		int max = _trigger.getMaxDocsPrefetch();
		// The step is a percentage of the configured maximum, not of the current value: with max
		// 10, current 4 and value 25 the result is round(4 + 2.5) = 7, capped at 10.
		_maxNum = Math.round(_maxNum+(value/100.0F)*max);
		if (_maxNum>max)
			_maxNum = max;
		int min = _trigger.getMinDocsPrefetch();
		// The minimum steps the same way against the configured minimum and is capped at it.
		_minNum = Math.round(_minNum+(value/100.0F)*min);
		if (_minNum>min)
			_minNum = min;

		Object[] args = {_identity,
				Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
				DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY),
				String.valueOf(_maxNum)};
		
		JournalLogger.logDebugPlus(4, 2, 125, args);	
	}

	/**
	 * This method can decrease throughput by decreasing the number of documents prefetched.
	 * Does nothing while suspended.
	 *
	 * @param value  an integer value that is turned into a decrease percentage.
	 * @throws ControlException if value is negative.
	 */
	public void stepDown(int value) throws ControlException {
		if (isSuspended())
			return;
		
		if (value < 0) {
			String[] args = {_identity, String.valueOf(value)};
			throw new ControlException(
					DispatchExceptionBundle.STEP_SIZE_POSITIVE,
					"com.wm.app.b2b.server.resources.DispatchExceptionBundle", args);
		}
		
		int max = _trigger.getMaxDocsPrefetch();
		int min = _trigger.getMinDocsPrefetch();

		// keep _maxNum at least 1
		_maxNum = Math.round(_maxNum-(value/100.0F)*max);
		if(_maxNum < 1)
			_maxNum = 1;

		// keep _minNum at least 0
		_minNum = Math.round(_minNum-(value/100.0F)*min);
		if(_minNum < 0)
			_minNum = 0;

		Object[] args = {_identity,
							Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
							DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY),
							String.valueOf(_maxNum)};
		
		JournalLogger.logDebugPlus(4, 1, 125, args);
	}

	/**
	 * @see com.wm.control.IControlObject#stepUp()
	 */
	public synchronized void stepUp() throws ControlException {
		stepUp(_stepSize);
	}

	/**
	 * @see com.wm.control.IControlObject#stepDown()
	 */
	public synchronized void stepDown() throws ControlException {
		stepDown(_stepSize);
	}
	
	/**
	 * This method can adjust throughput by changing the number
	 * of documents prefetch. Argument is a percentage of the 
	 * configured max. Does nothing while suspended.
	 *
	 * @param value  should be a value between zero and 100.
	 * @throws ControlException if value is outside 0 to 100.
	 */
	public void stepTo(int value) throws ControlException {
		if (isSuspended())
			return;

		if (value < 0 || value > 100) {
			String[] args = {_identity, String.valueOf(value)};
			throw new ControlException(
					DispatchExceptionBundle.STEP_SIZE_POSITIVE,
					"com.wm.app.b2b.server.resources.DispatchExceptionBundle", args);
		}
		int originalMax = _maxNum;

		int max = _trigger.getMaxDocsPrefetch();
		int min = _trigger.getMinDocsPrefetch();
		
		// keep _maxNum at least 1
		_maxNum = Math.round(value/100.0F*max);
		if(_maxNum < 1)
			_maxNum = 1;

		// keep _minNum at least 0
		_minNum = Math.round(value/100.0F*min);
		if(_minNum < 0)
			_minNum = 0;

		Object[] args = {_identity,
							Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
							DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY),
							String.valueOf(_maxNum)};
		// Logs as an increase or a decrease by comparing with the value before the change; an
		// unchanged value logs as a decrease.
		if (_maxNum > originalMax) {
			JournalLogger.logDebugPlus(4, 2, 125, args);	
		} else {
			JournalLogger.logDebugPlus(4, 1, 125, args);	
		}
	}


	public void suspend() throws ControlException {
		_executorCount.setHighLimit(0);
		Object[] args = {Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
															DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY),
															_identity};
	}

	public void resume() throws ControlException {
		// Resume always allows one retrieval again and restores the configured prefetch,
		// discarding any earlier stepping.
		_executorCount.setHighLimit(1);
		reset();

		Object[] args = {Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
															DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY),
															_identity};
	}

	public int getPriority() throws ControlException {
		return 0;
	}
	
	public String getIdentity() throws ControlException {
		return _identity;
	}

	// reset the configured prefetch
	public void reset() {
			_maxNum = _trigger.getMaxDocsPrefetch();
			_minNum = _trigger.getMinDocsPrefetch();
	}

	public boolean belowLowMark() throws CommException {
		if(_consumer.getMessageStoreSize() <= _minNum)
			return true;
		return false;
	}

    /**
     * Get number of documents to prefetch, based on the current number of documents in the store, and
     * the config settings of max/min prefetch. Called by the prefetch task executor.
     *
     * @return number of documents to read
     * @throws CommException
     * @throws TSException
     */
	public int getNumberOfEventsToRead() throws CommException, TSException {
		int numDocsToRead = 0;
		
		if(_consumer != null) {
			int docsInStore = _consumer.getMessageStoreSize();
	
			// Only fetch when the store has drained to the low mark, unless a reschedule signalled
			// that work is already waiting.
			if(!belowLowMark() && !_hasWork)
				return 0;
	
				// Fills the store up to the current maximum: max 10 with 3 stored reads 7.
				numDocsToRead = _maxNum - docsInStore; // _hasWork; catchup scenario or no docs currently in store
	
			if(numDocsToRead < 1)
				return 0;
		}
		
		if(numDocsToRead < 0)
			numDocsToRead = 0;
		
		return numDocsToRead;
	}

	/**
	 * Execute the task to retrieve the documents from the broker.  
	 * @return the IDmConsumer that is the input source, used by the trigger.
	 * @throws CommException
	 */
	public synchronized IDmConsumer prepareToExecute() throws CommException {
		ProcessingState state = _trigger.getProcessingState();
		// check to see if retrieval is enabled

		if (!state.isDeliveryEnabled() || !state.isExecuteEnabled()) {
			return null;
		}

		// When the single retrieval slot is taken or suspended, a delayed retry is queued rather
		// than dropping the request.
		if (_executorCount.getCurrentPending() >= _executorCount.getHighLimit()) {
			// no retrieval slot available; try again later
			schedule(false);
			return null;
		}

		if (!_isRunnable) {
			return null;
		}
		
		if (_brokerTransportFactory != null) {
			ControlledBrokerTransport brokerTransport = (ControlledBrokerTransport) _brokerTransportFactory.getTransport(_brokerClientId);
			// A missing transport or one NOT_CREATED defers retrieval to a later retry.
			if (brokerTransport == null || brokerTransport.getState() == ControlledBrokerTransport.NOT_CREATED) {
				schedule(false);
				return null;
			}
		}
		
		// Every non-null return holds a slot that onComplete must release, or later retrievals
		// stay blocked.
		_executorCount.incrPendingCnt(1);

		return _consumer;
	}
	
	/**
	 * disable the task object so nothing happens when the task executor
	 * cycles.
	 * @throws InterruptedException
	 */
	public void disable() throws InterruptedException {
		synchronized (this) {
			_isRunnable = false;
		}

		// Called outside the monitor so waiting for pending retrievals does not block callers of
		// the synchronized methods.
		_executorCount.checkForSuspend(0L);

		synchronized (_timerTaskLock) {
			IDmRetrievalTask currentTask = getTimerTask();
			if (currentTask != null)
				currentTask.cancel();
		}
	}

	// used for the BrokerTransport to get the ClientId of the transport
	public String getClientId() {
			return _brokerClientId;
	}

	public void setClientId(String clientId) {
		_brokerClientId = clientId;
	}

	/**
	 * Reduce the number of pending tasks, so that the pool knows that the actual execution has completed.
	 */
	public void onComplete() {
		_executorCount.decrPendingCnt(1);
	}

	/**
	 * Schedule a task to be run to retrieve documents from the broker.
	 * @param hasWorkNow
	 * @throws CommException
	 */
	public void schedule(boolean hasWorkNow) throws CommException {
	    if(_dm.getDmRetrievalScheduler() == null)
	    	return;

	    long now = System.currentTimeMillis();
		long millis = 0L;

        synchronized (_timerTaskLock) {
            // Work clears the idle clock so the next idle period starts again at the shortest
            // delay.
            if(hasWorkNow)
                sleeper.clear(); // clear the sleeper if we have work
            else
                millis = sleeper.calculateSleep(); // otherwise sleep

            // getNumberOfEventsToRead reads this flag to fetch even when the store is above the
            // low mark.
            _hasWork = hasWorkNow; // will be true if as if it ran, it would have work to retrieve

            IDmRetrievalTask task = createTimerTask();
            task.setExecTime(millis+now);
            task.setHasWorkNow(hasWorkNow);
            _dm.getDmRetrievalScheduler().schedule(task);
        }
	}

    /**
     * Reschedule if necessary - it will only happen to catch up messages that had arrived.
     * This is only necessary when using the dispatcher framework, as we will bypass the dispatcher
     * when using the broker style of polling.
     *
     * @throws CommException
     */
	public void reschedule() throws CommException {
	    // Without a retrieval scheduler the broker transport is primed directly for the space left
	    // in the store, and any failure is swallowed.
	    if(_dm.getDmRetrievalScheduler() == null) {
	        // schedule the next pull from the XSP
	        if (_brokerTransportFactory != null) {
	    		ControlledBrokerTransport brokerTransport = (ControlledBrokerTransport) _brokerTransportFactory.getTransport(_brokerClientId);
		        try {
                    brokerTransport.resume();
                    brokerTransport.prime(_maxNum-_consumer.getMessageStoreSize());
            	} catch (Exception e) {
            		// failures are ignored
            	}
	        }
			return;
		}

        synchronized (_timerTaskLock) {
            IDmRetrievalTask currentTask = getTimerTask();
            // Only a task that was actually cancelled is replaced, so a task already running is
            // not doubled with an immediate one.
            if(currentTask != null && currentTask.cancel()) {
            	schedule(true);
            }
        }

    }

    /**
     * Initialized after the static block, so it uses the parsed or fallback delay settings.
     */
    private Sleeper sleeper = new Sleeper(DELAY_INCREMENT_INTERVAL, DELAYS);
    
    /**
     * this class tells us how long we should sleep based on how long it's been since we have had work.
     *
     */
    private static class Sleeper {
        boolean _debug=false;
        volatile long _delayIncrementInterval;
        volatile long _start;
        volatile long[] _delays;

        Sleeper(long delayIncrementInterval, long[] delays) {
            _delayIncrementInterval = delayIncrementInterval;
            _delays = delays;
	        _start = -1L;
        }
            
        /**
         * The first idle call records the start and returns the first delay; with a 10000 ms
         * interval, 25 s idle gives index 2 (1500 ms), and any longer idle stays at the last
         * entry.
         */
        long calculateSleep() {
            try {
                long dur = 0L;
                long now = System.currentTimeMillis();
	            
                if(_start != -1L) {
	                    	dur = now - _start;
		    } else {
		        	    _start = now;
		    }
	            
		    // An interval of 0 throws here and the catch returns 5000 ms.
		    long td = dur / _delayIncrementInterval;

                    int d = (int)td;
		        if (d >= _delays.length) {
		            d = _delays.length-1;
		        }
		        return _delays[d];
            } catch(Exception e) {
                    if(_debug) 
                    	e.printStackTrace();
                    return 5000L;
            }
        }

        void clear() {
            _start = -1L;
        }
    }

    public IDmRetrievalTask getTimerTask() {
        return _timerTask;
    }

	public IDmRetrievalTask createTimerTask() throws CommException {

	    // With no scheduler the existing task is kept and no new one is created.
	    if(_dm.getDmRetrievalScheduler() == null)
	    	return _timerTask;

	    IDmRetrievalTask task = _dm.createDmRetrievalTask(_identity, this);
	    _timerTask = task;
	    return task;
	}
	
}
