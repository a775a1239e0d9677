/*
 * Creates one strategy instance at class load and registers it with the server controller. Any
 * exception from registering is swallowed, and getInstance returns the same instance whether or
 * not registering succeeded.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * Groups the readers of the outbound document stores for the server controller.
 */
public class OutboundBrokerDocReaderStrategy extends DefaultControlStrategy {

	public static final String NAME = "Outbound Broker Doc Reader Strategy";

	/**
	 * This must stay above the static block: static initializers run in text order, so otherwise
	 * null would be registered.
	 */
	private static final OutboundBrokerDocReaderStrategy current = new OutboundBrokerDocReaderStrategy();

	static {
		try {
			ServerController.getInstance().register(current);
		} catch (Exception ex) {
		}
	}

	private OutboundBrokerDocReaderStrategy() {
		super(NAME);
	}

	public static OutboundBrokerDocReaderStrategy getInstance() {
		return current;
	}

	public void handleSensorData(IData sensorData) throws ControlException {
	}
}
