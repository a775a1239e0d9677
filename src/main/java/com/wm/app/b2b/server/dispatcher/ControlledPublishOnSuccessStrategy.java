package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

/** Control strategy for the Controlled PublishOnSuccess Control Object;
 * registers itself with the server controller.
 */

public class ControlledPublishOnSuccessStrategy extends DefaultControlStrategy {

    public static final String NAME = "Controlled PublishOnSuccess Strategy";
    
    /**
     * Created eagerly, so the strategy is registered with the server controller when the class
     * loads.
     */
    private static final ControlledPublishOnSuccessStrategy current = new ControlledPublishOnSuccessStrategy();
    
    static {
        // A failed registration is swallowed, and the feature then runs without controller
        // management.
        try {
            ServerController.getInstance().register(current);
        } catch( Exception ex) {
            // igonore. If this fails that means we have no control for this particular feature
        }
    }


    
    private ControlledPublishOnSuccessStrategy() {
        super(NAME);
    }
    
    /**
     * Gets the (static) reference to this singleton.
     * 
     * @return reference to this controllable singleton.
     * 
     */
    
    public static ControlledPublishOnSuccessStrategy getInstance() {
        return current;
    }
    
    /**
     * Sensor data is ignored by this strategy.
     * 
     * @param sensordata
     * @throws com.wm.control.ControlException
     */
    
    @Override
    public void handleSensorData(IData sensordata) throws ControlException {
        // do nothing
    }
}
