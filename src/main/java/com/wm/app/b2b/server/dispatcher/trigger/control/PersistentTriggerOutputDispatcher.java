/*
 * Supplies a single persistent trigger output dispatcher per class loader. The first
 * createInstance call builds it, and later calls return that same object with their arguments
 * ignored; getInstance returns null until then. The inherited dispatch loop asks getMessageStore
 * for each trigger's store and passes each message to createTriggerTask. That method builds a
 * TriggerTask whose DefaultTriggerTaskHelper gets the message state, the store and this
 * dispatcher.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.DefaultTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This is the PERSISTENT Trigger Output Dispatcher. This Trigger Output Dispatcher will
 * send messages onto Trigger Tasks 
 */
public class PersistentTriggerOutputDispatcher extends AbstractTriggerOutputDispatcher {

	private static ITriggerOutputDispatcher _instance = null;
	
	boolean debug=false;
	
	public static synchronized ITriggerOutputDispatcher createInstance(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		if ( _instance == null )
			_instance = new PersistentTriggerOutputDispatcher(name, ls, dm);

		return _instance;
	}

	public static synchronized ITriggerOutputDispatcher getInstance() {		
		return _instance;
	}
	
	private PersistentTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		super(name, ls, dm);
	}



	@Override
	protected Object getMessageStore(Trigger t) {
		return  t.getProcessingState().getMessageStore();
	}
	

	@Override
	protected TriggerTask 
	createTriggerTask(DispatcherMessage mm, Trigger trigger,  TriggerOutputControl tControl, IMessageState msgState) {
		// The cast assumes the trigger's processing state holds an IMessageStore; any other
		// non-null store type would throw ClassCastException here, inside the dispatch loop's
		// catch.
		IMessageStore store = (IMessageStore)getMessageStore( trigger );
		TriggerTask task = new TriggerTask(_dm, mm, tControl,trigger);
		task.setHelper(new DefaultTriggerTaskHelper(mm, trigger, msgState, _dm, store, this));
		return task;
	}
}
