package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * DefaultControlStrategy is the starting point form where we specify the delivery pattern we wish to implement for the trigger.
 * 
 */

public class TriggerDispatcherStrategy extends DefaultControlStrategy {

	/**
	 * Field NAME. (value is ""TRIGGER_DISPATCH_STRATEGY""). Static ID representing the instance of this strategy.
	 * 
	 */
	public static String NAME = "TRIGGER_DISPATCH_STRATEGY";

	private static TriggerDispatcherStrategy _instance;

	/**
	 * getInstance method retrieves the static TriggerDispatcherStrategy instance allowed per process
	 * 
	 * @return TriggerDispatcherStrategy - returns the singleton instance of this class
	 */
	public static TriggerDispatcherStrategy getInstance() {
		// The check and assignment are not synchronized, so two threads arriving together could
		// each build an instance and register it twice.
		if (_instance == null) {
			_instance = new TriggerDispatcherStrategy();
		}
		return _instance;
	}

	/**
	 * Private constructor that will register this strategy with the ServerController.
	 */
	private TriggerDispatcherStrategy() {
		super(NAME);

		// The constructor body runs after field initializers, so this configured value overwrites
		// the initializer of 100 declared below.
		_maxPercentage = Configurator.getTiggerExecutionThreadsThrottle();

		// register this strategy with the server controller
		ServerController controller = ServerController.getInstance();
		try {
			// Registration happens inside the constructor, so the controller receives this object
			// before getInstance returns it.
			controller.register(this);
		} catch (ControlException ce) {
			// registration failure is ignored
		}
	}

	// set this value < to max
	private int _maxPercentage = 100;

	/**
	 * handleSensorData needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 */
	@Override
	public void handleSensorData(IData sensordata) throws ControlException {
	}

	/**
	 * getIdentity needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 * 
	 * @return String - the unique name of this strategy
	 */
	@Override
	public String getIdentity() throws ControlException {
		return NAME;
	}

	/**
	 * stepUp needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 */
	public void stepUp(int units) {
	}

	/**
	 * stepDown needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 */
	public void stepDown(int units) {
	}

	/**
	 * suspend needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 */
	public void suspend() {
	}

	/**
	 * resume needs to be implemented because DefaultControlStrategy AbstractControlStrategy contract
	 */
	public void resume() {
	}

	/**
	 * Set the Max setting for this control strategy
	 * 
	 * @param max
	 *            the max value that can be used
	 */
	public void setMax(int max) {
		// No range check is made here, so a value above 100 or below zero is stored as given.
		_maxPercentage = max;
	}

	/**
	 * Get the max setting for this control strategy
	 * 
	 * @return int - the max
	 */
	public int getMax() {
		return _maxPercentage;
	}
}
