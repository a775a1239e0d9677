package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This is the control object for a normal trigger.
 *
 */
public class TriggerOutputControl implements IControlObject {
    
	private static final boolean _debug = false;
	
	private String _name; // trigger name for log messages
	private Throttle _executorCount; // used to determine concurrency of both sequential and concurrent
	private Trigger _trigger;
	private boolean _isRunnable = true; // set to false during delete/disable
	private ProcessingState _processingState;
	private IDispatcherManager _dm;	
	private LatchedSemaphore _messageArrivalLatch;
	
	public TriggerOutputControl(Trigger trigger, int currentConcurrentSetting, IDispatcherManager dm) {
		_dm = dm;
		_trigger = trigger;
		_name = _trigger.getNSName().getFullName();
		_processingState = _trigger.getProcessingState();
		
		if (_trigger.isProcessingSuspended()) {
			// A zero high limit makes prepareToExecute refuse every batch, which is what
			// suspension means here.
			_executorCount = new Throttle(0, 0, true);
		} else {
			if (!_trigger.allowsConcurrent()) {
				// A non-concurrent trigger runs one document at a time, or none when the setting
				// is 0.
				if (currentConcurrentSetting == 0)
					_executorCount = new Throttle(0, 0, true);
				else
					_executorCount = new Throttle(1, 0, true);
			} else {
				_executorCount = new Throttle(currentConcurrentSetting, 0, true);
			}
		}
	}
	
	/**
	 * For concurrency process the documents from a folder in one batch, so the step
	 * size in terms of these items is a batch, not a document. So set to -1.
	 *
	 * @see com.wm.control.IControlObject#getStepSize()
	 */
	public int getStepSize() throws ControlException {
		return -1;
	}

	/**
	 * This is the max concurrency allowed, the current high limit of the throttle.
	 * @see com.wm.control.IControlObject#getMax()
	 */
	public int getMax() throws ControlException {
		return _executorCount.getHighLimit();
	}

	/**
	 * For concurrency the minimum is one.
	 * @see com.wm.control.IControlObject#getMin()
	 */
	public int getMin() throws ControlException {
		return 1;
	}

	/**
	 * This is true if any processing is going on.
	 * @see com.wm.control.IControlObject#isActive()
	 */
	public boolean isActive() throws ControlException {
		return _executorCount.getCurrentPending() > 0;
	}
	
	/**
	 * The current number of threads processing documents.
	 * @see com.wm.control.IControlObject#getActive()
	 */
	public int getActive() throws ControlException {
		return _executorCount.getCurrentPending();
	}

	public void setMin(int min) throws ControlException {
	}

	public boolean isSuspended() throws ControlException {
		return (_executorCount.getHighLimit() == 0)?true:false;
	}

	public void setPriority(int p) throws ControlException {
	}

	/**
	 * This is the number of documents to process simultaneously for one folder.
	 * 
	 * @param max the maximum number.
	 * @see com.wm.control.IControlObject#setMax(int)
	 */
	public void setMax(int max) throws ControlException {
		_executorCount.setHighLimit(max);
	}

	public void setStepSize(int size) throws ControlException {
	}

	/**
	 * This method can increase throughput by increasing the number of 
	 * documents processed at a time. Does nothing while suspended or
	 * when the trigger is not concurrent.
	 *
	 * @param units  an integer value that is turned into an increase percentage.
	 */
	public synchronized void stepUp(int units) throws ControlException {
		if(!_trigger.allowsConcurrent()) {
			return;
		}
		
		if (isSuspended()) {
			// can't do anything if we are suspended
			return;
		}

		int increment = 0;
		int currentHigh = _executorCount.getHighLimit();

		// The step is a percentage of the configured thread maximum: with 20 threads and 25 units
		// the limit rises by 5, capped at 20.
		increment = Math.round((units/100.0F)*_trigger.getMaxConcurrentThreads());
		if (currentHigh+increment <= _trigger.getMaxConcurrentThreads()) {
			_executorCount.setHighLimit(currentHigh+increment);
		} else {
			_executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
		}
		
		Object[] args = {_name, 
				Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
						DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS), 
						String.valueOf(_executorCount.getHighLimit())};
		
		JournalLogger.logDebugPlus(4, 2, 125, args);
	}

	/**
	 * This method can decrease throughput by decreasing the number of
	 * documents processed at a time. Does nothing while suspended or
	 * when the trigger is not concurrent.
	 *
	 * @param units  an integer value that is turned into a decrease percentage.
	 */
	public synchronized void stepDown(int units) throws ControlException {
		if (!_trigger.allowsConcurrent()) {
			return;
		}
		if (isSuspended()) {
			// can't do anything if we are suspended
			return;
		}

		int decrement = 0;
		int currentHigh = _executorCount.getHighLimit();
		
		// The limit never drops below 1 here, since 0 would read as suspended.
		decrement = Math.round((units/100.0F)*_trigger.getMaxConcurrentThreads());
		if (currentHigh-decrement >= 1) {
			_executorCount.setHighLimit(currentHigh-decrement);
		} else {
			_executorCount.setHighLimit(1);
		}

		Object[] args = {_name, 
							Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
							DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS), 
							String.valueOf(_executorCount.getHighLimit())};

		JournalLogger.logDebugPlus(4, 1, 125, args);
	}

	public synchronized void resume() throws ControlException {
		if (!_trigger.allowsConcurrent()) {
			_executorCount.setHighLimit(1);
		} else {
			_executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
		}

		Object[] args = {Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
															DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
															_name};
		
		// Both arrival latches are posted so dispatcher threads waiting on either wake and see the
		// new limit.
		_dm.getMessageArrivalLatch(true).semPost();
		_dm.getMessageArrivalLatch(false).semPost();
	}

	public void stepUp() throws ControlException {
		// intentionally empty block - current implementation uses throttles exclusively 
		// and does not step up
	}

	public String getIdentity() throws ControlException {
		return _name;
	}

	public void stepDown() throws ControlException {
		// intentionally empty block - current implementation uses throttles exclusively 
		// and does not step down
	}

	/**
	 * This method can set the throughput to a specified percentage by keeping the
	 * number of documents to simultaneously process to that percentage (0-100).
	 * Does nothing while suspended or when the trigger is not concurrent.
	 *
	 * @param value percentage of throughput (out of the configured 
	 * maximum #).
	 * @throws ControlException if value is outside 0 to 100.
	 */
	public void stepTo(int value) throws ControlException {
		if (!_trigger.allowsConcurrent()) {
			return;
		}
		if (isSuspended()) {
			// can't do anything if we are suspended
			return;
		}

		if (value < 0 || value > 100) {
			String[] s_args = {_name, String.valueOf(value)};
			throw new ControlException(
					DispatchExceptionBundle.STEP_SIZE_POSITIVE,
					"com.wm.app.b2b.server.resources.DispatchExceptionBundle", s_args);
		}
		
		int originalMax = _executorCount.getHighLimit();
		int configuredMax = _trigger.getMaxConcurrentThreads();
		int newMax = Math.round((value/100.0F)*configuredMax);
		if(newMax < 1)
			newMax = 1;
		
		_executorCount.setHighLimit(newMax);
		
		Object[] args = {_name, 
							Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", 
							DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS), 
							String.valueOf(newMax)};
		if(newMax > originalMax) {
			JournalLogger.logDebugPlus(4, 2, 125, args);
		} else {
			JournalLogger.logDebugPlus(4, 1, 125, args);
		}
	}

	public synchronized void suspend() throws ControlException {
		// need to set executor count to 0 to block the processing threads
		// since they hit this entry point to request permission to process
		_executorCount.setHighLimit(0);
		
		Object[] args = {Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
															DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
															_name};
	}

	public int getPriority() throws ControlException {
		return -1;
	}

	/**
	 * Reset to the starting value.
	 */
	public void reset() throws ControlException {
		if (!_trigger.allowsConcurrent()){
			_executorCount.setHighLimit(1);
			_executorCount.setLowLimit(0);
		} else {
			_executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
			_executorCount.setLowLimit(0);
		}
	}

	public synchronized boolean isRunnable() throws ControlException {
		return _isRunnable;
	}

	/**
	 * Prepare to process the current batch of documents.
	 * @param store where to get the document from
	 * @return Object - the batch of documents
	 */
	public synchronized Object[] prepareToExecute(Object store) {
		// don't deliver if we are not enabled
		if(!_processingState.isDeliveryEnabled() || !_processingState.isExecuteEnabled())
			return null;

		// don't fire a batch if we have maxed out execution threads
		if(_executorCount.getCurrentPending() >= _executorCount.getHighLimit()) {
			return null;
		}

		// prevent firing a batch if the controller is disabled
		if (!_isRunnable) {
			return null;
		}
		
		// now determine how many threads are available to process the batch docs
		int remain = _executorCount.getHighLimit() - _executorCount.getCurrentPending();
		
		// finally try to retrieve some documents to process
		Object[] msg = null;
		try {
			if (store instanceof IMessageStore) {
				msg = ((IMessageStore) store).getMessages(remain);
			} else {
				msg = ((SimpleQueue) store).get(remain);
			}
		} catch (Exception tse) {
			// return null to prevent execution
			return null;
		}
		
		// we have a batch of docs, fire it
		if (msg != null && msg.length > 0) {
			// The pending count grows by the batch size, and each document must later call
			// onComplete once.
			_executorCount.incrPendingCnt(msg.length);
		}
		return msg;
	}

	/**
	 * Disable the controller by waiting for all documents in the batch to be processed.
	 *
	 * @throws InterruptedException
	 */
	public void disable() throws InterruptedException {
		synchronized (this) {
			_isRunnable = false;
		}

		// Waiting happens outside the monitor so onComplete callers are not blocked while
		// processing drains.
		_executorCount.checkForSuspend(0L);
	}

	/**
	 * When execution has completed notify the pool thread.
	 */
	public void onComplete() {
		_executorCount.decrPendingCnt(1);
		// Finishing frees a thread, so waiting dispatchers are woken to take more documents.
		_dm.getMessageArrivalLatch(true).semPost();
		_dm.getMessageArrivalLatch(false).semPost();
	}

	public Trigger getTrigger() {
		return _trigger;
	}
}
