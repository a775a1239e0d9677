package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.DefaultTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.store.IMessageState;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This is the VOLATILE Trigger Output Dispatcher. It sends the documents of the triggers' volatile
 * (in-memory) stores onto Trigger Tasks, which acknowledge them to the broker once processed.
 */
public class VolatileTriggerOutputDispatcher extends AbstractTriggerOutputDispatcher {

	private static ITriggerOutputDispatcher _instance = null;

	/**
	 * The first call fixes the name, latch and manager. Later calls return that instance and
	 * ignore their arguments.
	 */
	public static synchronized ITriggerOutputDispatcher createInstance(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		if (_instance == null)
			_instance = new VolatileTriggerOutputDispatcher(name, ls, dm);
		return _instance;
	}

	/**
	 * Returns null until createInstance has run.
	 */
	public static synchronized ITriggerOutputDispatcher getInstance() {
		return _instance;
	}

	/**
	 * Protected, so the exactly-once dispatcher can extend this one.
	 */
	protected VolatileTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		super(name, ls, dm);
	}

	@Override
	protected Object getMessageStore(Trigger t) {
		return t.getProcessingState().getVolatileMessageStore();
	}

	@Override
	protected TriggerTask createTriggerTask(DispatcherMessage mm, Trigger trigger, TriggerOutputControl tControl, IMessageState msgState) {
		// msgState is handed on, so the helper takes the delivery count from it when present.
		TriggerTask task = new TriggerTask(_dm, mm, tControl, trigger);
		// no store: the document is acknowledged to the broker transport instead
		task.setHelper(new DefaultTriggerTaskHelper(mm, trigger, msgState, _dm, null, this));
		return task;
	}
}
