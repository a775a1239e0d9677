package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * Groups the input controls of the default inbound store for the server controller.
 */
public class InboundDeliveryStrategy extends DefaultControlStrategy {

	private static final InboundDeliveryStrategy _instance = new InboundDeliveryStrategy();

	private InboundDeliveryStrategy() {
		super("InboundDeliveryStrategy");
	}

	public static InboundDeliveryStrategy getInstance() {
		return _instance;
	}

	/**
	 * Sensor data is ignored; this strategy only groups controls.
	 */
	public void handleSensorData(IData sensorData) throws ControlException {
	}
}
