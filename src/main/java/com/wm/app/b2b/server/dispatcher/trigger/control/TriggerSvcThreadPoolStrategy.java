/*
 * Holds the one control strategy instance, created when the class loads and named
 * TriggerSvcThreadPoolStrategy, for the trigger service thread pool.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * Groups the trigger service thread pool for the server controller.
 */
public class TriggerSvcThreadPoolStrategy extends DefaultControlStrategy {

	private static final TriggerSvcThreadPoolStrategy _instance = new TriggerSvcThreadPoolStrategy();

	private TriggerSvcThreadPoolStrategy() {
		super("TriggerSvcThreadPoolStrategy");
	}

	public static TriggerSvcThreadPoolStrategy getInstance() {
		return _instance;
	}

	/**
	 * The handler is empty, so sensor data causes no change here.
	 */
	public void handleSensorData(IData sensorData) throws ControlException {
	}
}
