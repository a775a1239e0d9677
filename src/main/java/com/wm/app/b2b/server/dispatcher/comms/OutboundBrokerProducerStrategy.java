/*
 * Supplies one shared control strategy, named by NAME, for outbound Broker producers that keeps
 * DefaultControlStrategy behaviour but discards sensor data.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

public class OutboundBrokerProducerStrategy extends DefaultControlStrategy {
    public static final String NAME = "Outbound Broker Producer Strategy";
  
    private static final OutboundBrokerProducerStrategy current = new OutboundBrokerProducerStrategy();
  
    static {
      // Registration runs once, when the class loads, and any exception is swallowed, so
      // getInstance returns the instance even if registration failed.
      try {
        ServerController.getInstance().register(current);
      } catch (Exception ex) { }
    }
  
    private OutboundBrokerProducerStrategy() {
      super(NAME);
    }
  
    public static OutboundBrokerProducerStrategy getInstance() {
      return current;
    }
  
    /**
     * Sensor data from producers is ignored.
     */
    @Override
    public void handleSensorData(IData sensorData)
      throws ControlException {
  
      // leave empty
    }
  }
