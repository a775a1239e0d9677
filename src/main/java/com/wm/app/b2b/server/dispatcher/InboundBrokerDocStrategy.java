package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.data.IData;

/**
 * Control strategy for inbound trigger documents. Its maximum is a percentage,
 * initialized from the trigger document store throttle setting.
 */
public class InboundBrokerDocStrategy extends DefaultControlStrategy {

    /**
     * Holds a throttle percentage; it defaults to 100 but the constructor replaces it with the
     * configured trigger store throttle.
     */
    private static final String _identity = "InboundBrokerDocStrategy";
    private final static InboundBrokerDocStrategy _instance = new InboundBrokerDocStrategy();
    private int _maxPercentage = 100;

    public InboundBrokerDocStrategy() {
        super(_identity);
        _maxPercentage = Configurator.getTriggerDocumentStoreThrottle();
    }

    public static InboundBrokerDocStrategy getInstance() {
        return _instance;
    }

    public void handleSensorData(IData sensorData) throws ControlException {
    }

    //Maximum percentage
    public void setMax(int max) {
        _maxPercentage = max;
    }

    //Maximum percentage
    public int getMax() {
        return _maxPercentage;
    }

    //add control to table
    public void register(IControl control) {
        super.register(control);
        if (control instanceof TriggerInputControl) {
            try {
			    // Schedule controls initially
                ((TriggerInputControl) control).schedule(false);
            } catch (Exception ex) {
            }
        }
    }
}
