package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerBatchACKManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

public abstract class AbstractTriggerOutputDispatcher implements Runnable, ITriggerOutputDispatcher {

	private final static boolean _debug = false;

	private boolean _active = false;
	protected IDispatcherManager _dm;
	private boolean _keepRunning;
	protected String _name;
	protected LatchedSemaphore _messageWait;

	public void init() throws CommException {
	}

	public boolean isActive() {
		return _active;
	}

	public void shutdown() throws CommException {
	}

	/**
	 * The controlled trigger thread pool
	 * that will run each of the TriggerTask objects 
	 * created in the implementation.
	 */
	private ControlledTriggerSvcThreadPool _triggerTaskThreadPool =  ControlledTriggerSvcThreadPool.getInstance();

	
	/**
	 * The main thread that will pick current messages and schedule
	 * an appropriate TriggerTask to have these messages processed
	 */
	private Thread _runner;

	

	/**
	 * Initialize a AbstractTriggerOutputDispatcher.
	 * @param name Name of this dispatcher.
	 */
	protected AbstractTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		_dm=dm;

		// register things with the controller
		ServerController controller = ServerController.getInstance();
		try {
			// register the trigger dispatcher strategy
			controller.register(TriggerDispatcherStrategy.getInstance());

			// register the thread pool with its strategy
			TriggerSvcThreadPoolStrategy tstps = TriggerSvcThreadPoolStrategy.getInstance();
			tstps.register(ControlledTriggerSvcThreadPool.getInstance());

			// register strategy
			controller.register(tstps);
		} catch (ControlException ce) {
			JournalLogger.logDebug(63, 98, name, ce.toString());
		}


		_name = name;
		_messageWait = ls;
	}
	
	
	/**
	 * Start the Dispatcher.
	 */
	public synchronized void start() {
		_keepRunning = true;
		_runner = new Thread(this, _name);
		_runner.start();
		
		try {
			// Computed after the runner thread starts, so the first acks can be batched at the
			// default 20 until this line runs. With a pool maximum of 40 the batch limit becomes
			// 20; a maximum of 1 gives 0, and a batch can then never reach the limit.
			_maxAcks = ControlledTriggerSvcThreadPool.getInstance().getMax()/2;
		} catch (ControlException e) {
			_maxAcks = 20;
		}

		startAcker();

		TriggerBatchACKManager.startAcker();

		JournalLogger.logDebug(21, 98, _name);
		_active=true;
	}

		/* 
			Aggregate acknowledgements
		*/

		private Object _ackQueueGate = new Object();

		private LinkedList _ackQueue0 = new LinkedList();
		private LinkedList _ackQueue1 = new LinkedList();
		/**
		 * New acks always go into the active list. doAcksToMsgStore swaps it under _ackQueueGate
		 * so the drained list can be worked on without holding the gate.
		 */
		private LinkedList _ackQueueActive = _ackQueue0;
		private Thread _ackQueueRunner;
		private LatchedSemaphore _ackQueueWait = new LatchedSemaphore();
		/**
		 * Caps one ackMessage call per store, so a large backlog is split into several smaller
		 * calls.
		 */
		private int _maxAcks = 20; // Set on start() to half of the trigger thread pool maximum.

		/**
		 *  Elements added to the ack queue.
		 */
		class AckQueueElement {
			String msgId;
			IMessageStore store;

			AckQueueElement(String id, IMessageStore msgStore) {
				msgId	= id;
				store	= msgStore;
			}
		}

		/**
		 * Start this dispatcher's acker thread that runs doAcksToMsgStore method
		 */
		void startAcker() {
			_ackQueueRunner = new Thread(new AckQueueThread(), _name+".Acker");
			_ackQueueRunner.start();
		}

		/**
		 * Stop the Dispatcher.
		 */
		public synchronized void stop() throws CommException {
			try {
				_keepRunning = false;
				if ( _runner != null )
					_runner.interrupt();
				if ( _ackQueueRunner != null )
					_ackQueueWait.semPost(); // Wake the acker so it recognizes the stop
				TriggerBatchACKManager.stopAcker();


				// do some unregister
				ServerController controller = ServerController.getInstance();
				try {
					controller.unregister(TriggerDispatcherStrategy.getInstance());
					controller.unregister(TriggerSvcThreadPoolStrategy.getInstance());
				} catch (ControlException ce) {
					throw new CommException(ce);
				}

				JournalLogger.logDebug(22, 98, _name);
			} catch ( Exception e ) {
				throw new CommException(e);
			}
			// Left true if stopping throws, because the exception skips this line.
			_active=false;
		}

	/**
	 * Trigger Dispatcher main dispatch loop.
	 */
	public void run() {
		boolean foundAnyMessage= false;

		// which trigger queue will be searched?
		TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();

		TriggerOutputControl current;
		Trigger trigger;
		TriggerTask ttask;
		while (_keepRunning) {
			try {
				foundAnyMessage=false;
				// For each of the registered triggers
				Enumeration enu = tds.list();
				while (enu.hasMoreElements() ) {

					current = ((TriggerOutputControl)enu.nextElement());
					trigger = current.getTrigger();
					// A null store stops the whole dispatch loop, not just this trigger.
					Object store = getMessageStore( trigger ); // may be a WM message store or another kind of store

					if ( store == null ) {
						_keepRunning = false;
						JournalLogger.logError(84, 98, "no store for trigger in dispatcher "+getClass().getName() );
						break;
					}

					Object msg[] = current.prepareToExecute( store );

					if ( msg != null && msg.length > 0 ) {
						foundAnyMessage = true;

						// get msg state for all messages at once, since all these messages are from the same source (have same msgStore)
						IMessageState msgState[] = null;
						if ( store instanceof IMessageStore ) {
							String msgIds[] = new String[msg.length];
							for (int i=0; i<msg.length; ++i) {
								msgIds[i] = ((DispatcherMessage)msg[i]).getMsgID();
							}
							// Assumes peekMsgState returns states in the same order as msgIds,
							// because they are matched by index below.
							msgState = ((IMessageStore)store).peekMsgState( msgIds ); // get all message states
							msgIds = null;
						}


						// Trigger Task runs the processing service.
						for (int i=0; i<msg.length; ++i) {
							IMessageState ms = msgState == null ? null : msgState[i];
							ttask = createTriggerTask((DispatcherMessage)msg[i], trigger, current, ms);
							_triggerTaskThreadPool.runTarget( ttask );
						}
					}
				}

				try {
					if (! foundAnyMessage ) {
						// Blocks only when no trigger produced work on this pass; otherwise the
						// loop polls again straight away.
						_messageWait.semWaitReset();
					}
				} catch (InterruptedException ie) {
					// interrupt() from stop() lands here; resetting lets the loop re-check
					// _keepRunning and exit.
					_messageWait.semReset();
				}

			} catch ( Throwable t ) {
				JournalLogger.logError(84, 98,  t.getMessage() );
				Server.logError(t);
			}

		}
	}

	/**
	 *  Add ack info to the ack queue so this Dispatcher will properly ack each
	 *  message processed.
	 *
	 *  This method is thread safe. A single gate is used with the expectation
	 *  that the critical section is small and efficient.
	 */

	public void queueAckToMsgStore(DispatcherMessage msg, IMessageStore store) {
		AckQueueElement  elem = new AckQueueElement(msg.getMsgID(), store);

		// Only the add is guarded; the semPost is done outside the gate to keep the critical
		// section small.
		synchronized (_ackQueueGate) {
			_ackQueueActive.add(elem);
		}

		// Kick acker because there's work to be done!
		_ackQueueWait.semPost();		
	}

	public void doAcksToMsgStore() 
	{
		LinkedList queue;

		synchronized ( _ackQueueGate ) {
			// An empty queue is never swapped, so the two lists keep alternating only when there
			// is work.
			if ( _ackQueueActive.size() == 0 ) // Quick exit without "swaping" queue
				return;

			// From here on, new adds to the queue go into the alternate queue.
			queue = _ackQueueActive;
			if ( _ackQueueActive == _ackQueue0 )
				_ackQueueActive = _ackQueue1;
			else
				_ackQueueActive = _ackQueue0;
		}

		// Work off this queue
		AckQueueElement	elem;
		IMessageStore	store;
		ArrayList		al = new ArrayList();

		// Each pass takes the first element's store and gathers up to _maxAcks ids for that same
		// store. Example: with queue A1 B1 A2 A3 and _maxAcks 20, one call acks A1 A2 A3 and the
		// next pass acks B1.
		while (true) {
			int size = queue.size();

			if ( size == 0 )
				break;
			
			elem = (AckQueueElement) queue.removeFirst();
			size--;

			store = elem.store;
			al.add(elem.msgId);

			// The loop starts at 1 because the head was already removed; i only advances on a
			// mismatch, since remove(i) shifts the next element into slot i.
			for (int i = 1; i < size;) {
				elem = (AckQueueElement) queue.get(i);

				// Stores are compared by identity, not equals().
				if ( store == elem.store ) { // We have a match
					al.add(elem.msgId);
					queue.remove(i);
					size--;

					if ( al.size() == _maxAcks )
						break;

				} else { // No match.  
					i++;
				}
			}

			/*  Push out acks. If err, do not stop processing.
			 *  Batch acknowledge all of the current store pointer.
			 */			
			size = al.size();
			String[] ids = new String[size];
			for (int i = 0; i < size; i++) {
				ids[i] = (String) al.get(i);
			}
			try {
				try {
					store.ackMessage(ids);
				} catch ( Throwable e ) {
					Object[] args = new Object[] { e.toString(), Util.getStringFromBundle(DispatchExceptionBundle.class.getName(), DispatchExceptionBundle.UNABLE_TO_ACK), store.getId() };

					JournalLogger.logCritical(49, 98, args );
				}
			} catch ( OutOfMemoryError oom ) {
				for (int i = 0; i < ids.length; i++) {
					try {
						store.ackMessage(ids[i]);
					} catch ( Throwable e ) {
						Object[] args = new Object[] { e.toString(), Util.getStringFromBundle(DispatchExceptionBundle.class.getName(), DispatchExceptionBundle.UNABLE_TO_ACK), store.getId() };

						JournalLogger.logCritical(49, 98, args );
					}
				}
			}

			al.clear();
		}
	}

	
	/**
	 * This is used by PersistentDispatcher to setup the TriggerTask with 
	 * a DefaultTriggerTaskHelper, or by concrete subclasses to create 
	 * a similar custom TriggerTask object.
	 */
	protected abstract TriggerTask 
	createTriggerTask(DispatcherMessage mm, Trigger trigger,  TriggerOutputControl tControl, IMessageState msgState);

	
	/**
	 * Returns the message store for the Trigger.
	 * 
	 * Subclasses provide this for their own particular input control.
	 */
	protected abstract Object getMessageStore(Trigger t);

	/**
	 *  The worker that pushes queued acks to the message stores.
	 */
	class AckQueueThread implements Runnable {
		public void run() {
			// Runs once more after _keepRunning clears only if it is already inside the loop; acks
			// still queued at stop are not flushed.
			while ( _keepRunning ) {
				doAcksToMsgStore();
				try {
					AbstractTriggerOutputDispatcher.this._ackQueueWait.semWaitReset();
				} catch (InterruptedException e) {
					AbstractTriggerOutputDispatcher.this._ackQueueWait.semReset();
				}
			}
		}
	}

}
