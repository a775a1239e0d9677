/*
 * Holds one control strategy, named InboundThreadPoolStrategy and created when the class loads;
 * getInstance always returns that same object, and its sensor-data handler leaves every reading
 * unused.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * Groups the inbound thread pool for the server controller.
 */
public class InboundThreadPoolStrategy extends DefaultControlStrategy {

	private static final InboundThreadPoolStrategy _instance = new InboundThreadPoolStrategy();

	private InboundThreadPoolStrategy() {
		super("InboundThreadPoolStrategy");
	}

	public static InboundThreadPoolStrategy getInstance() {
		return _instance;
	}

	public void handleSensorData(IData sensorData) throws ControlException {
	}
}
