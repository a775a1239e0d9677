package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

/**
 * The factory from which you should get the EXACTLY ONCE Trigger Output Dispatcher.
 */
public class ExactlyOnceTriggerOutputDispatcherFactory implements ITriggerOutputDispatcherFactory {

	/**
	 * Create/Get the exactly once Trigger output Dispatcher.
	 * 
	 * @return the exactly once Trigger Output Dispatcher.
	 */
	public ITriggerOutputDispatcher create() throws CommException {
		// The false flag chooses the non-persistent arrival latch for the exactly-once dispatcher.
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		LatchedSemaphore mal = dm.getMessageArrivalLatch( false );
		return ExactlyOnceTriggerOutputDispatcher.createInstance("Exactly Once Trigger Output Dispatcher", mal, dm);
	}
}
