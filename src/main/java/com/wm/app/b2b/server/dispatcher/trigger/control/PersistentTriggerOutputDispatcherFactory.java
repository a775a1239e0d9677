package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.util.sync.LatchedSemaphore;

/**
 * The factory from which you should get the PERSISTENT Trigger Output Dispatcher.
 */
public class PersistentTriggerOutputDispatcherFactory implements ITriggerOutputDispatcherFactory {

	/**
	 * Create/Get the persistent Trigger output Dispatcher.
	 * 
	 * @return the persistent Trigger Output Dispatcher.
	 */
	public ITriggerOutputDispatcher create() throws CommException {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		// The true flag chooses the persistent arrival latch, unlike the exactly-once factory.
		LatchedSemaphore mal = dm.getMessageArrivalLatch( true );
		return PersistentTriggerOutputDispatcher.createInstance("Persistent Trigger Output Dispatcher", mal, dm);
	}
}
