package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

/**
 * The factory of the VOLATILE Trigger Output Dispatcher, which runs the documents of the triggers'
 * volatile stores.
 */
public class VolatileTriggerOutputDispatcherFactory implements ITriggerOutputDispatcherFactory {

	public ITriggerOutputDispatcher create() throws CommException {
		// Every call returns the same shared dispatcher. Only the first call's manager and latch
		// are used.
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		// the volatile stores are filled by the consumers, which post the non-local latch
		LatchedSemaphore mal = dm.getMessageArrivalLatch(false);
		return VolatileTriggerOutputDispatcher.createInstance("Volatile Trigger Output Dispatcher", mal, dm);
	}
}
