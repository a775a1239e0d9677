package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This is the EXACTLY ONCE Trigger Output Dispatcher: it runs the documents of the triggers'
 * volatile stores, as the volatile one does, with the triggers' duplicate detection on.
 */
public class ExactlyOnceTriggerOutputDispatcher extends VolatileTriggerOutputDispatcher {

	private static ITriggerOutputDispatcher _instance = null;

	/**
	 * The first call fixes the name, latch and manager. Later calls return that instance and
	 * ignore their arguments.
	 */
	public static synchronized ITriggerOutputDispatcher createInstance(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		// This instance is separate from the volatile dispatcher's. The inherited getInstance
		// returns the volatile one, not this.
		if (_instance == null)
			_instance = new ExactlyOnceTriggerOutputDispatcher(name, ls, dm);
		return _instance;
	}

	/**
	 * The constructor is private, so createInstance is the only way to make one.
	 */
	private ExactlyOnceTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm) {
		super(name, ls, dm);
	}
}
