package com.wm.app.b2b.server.control;

import com.wm.control.ControlException;
import com.wm.control.IControlStrategy;
import com.wm.control.IController;
import com.wm.data.IData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Control framework controller implementation. Singleton. Manages control
 * strategy registry (Hashtable) and dispatches sensor data to registered
 * strategies.
 *
 */
public class ServerController implements IController
{
	
	 /** 
    * Key to make the sensor data uniform across sensors.
    */
    public static final String KEY_SENSOR_NAME = "SENSOR_NAME";    
    
    /**
     * Single instance.
     */
    private static ServerController _instance;

    /**
     * Control strategy registry.
     */
    private Hashtable _strategyRegistry = new Hashtable(11);

    /**
     * This class is a singleton.
     */
    private ServerController()
    {
    }

    /**
     * Returns a reference to the controller.
     *
     * @return controller instance.
     */
    public static ServerController getInstance() {

        // The lazy creation is unsynchronized, so concurrent first calls could each build an
        // instance.
        if (_instance == null) {
            _instance = new ServerController();
        }

        return _instance;
    }

    /**
     * Register a control strategy with this controller for sensor data dispatch.
     */
    public void register(IControlStrategy strategy) throws ControlException
    {
        // Strategies are keyed by identity, so one with an existing identity replaces the earlier
        // entry.
        _strategyRegistry.put(strategy.getIdentity(),strategy);
    }

    /**
     * Unregister a control strategy with this controller for sensor data disptach.
     */
    public void unregister(IControlStrategy strategy) throws ControlException
    {
        _strategyRegistry.remove(strategy.getIdentity());
    }

    /**
     *  NOT IMPLEMENTED. Controller is a singleton, must always be "resumed."
     */
    public void suspend() throws ControlException
    {
    }

    /**
     *  NOT IMPLEMENTED. Controller is a singleton, must always be "resumed."
     */
    public void resume() throws ControlException
    {
    }

    /**
     * Dispatches sensor data to all registered control strategies.
     */
    public void notify(IData sensordata) throws ControlException
    {
        // The first strategy that throws stops dispatch to the rest. Hashtable order is
        // unspecified.
        Enumeration e = _strategyRegistry.elements();

        while (e.hasMoreElements()) {
            ((IControlStrategy) e.nextElement()).handleSensorData(sensordata);
        }
    }

    /**
     * lists the strategy registry
     * @return the identities of the registered strategies
     */
    public Enumeration list() {
         // This returns identities, not strategies. Use get() to fetch one.
         return _strategyRegistry.keys();
    }

    /**
     * returns the strategy identified by this name
     * @param identity controlled object's identity
     * @return the registered strategy, or null if none
     */
    public IControlStrategy get(Object identity) {
        return (IControlStrategy) _strategyRegistry.get(identity);
    }

}
