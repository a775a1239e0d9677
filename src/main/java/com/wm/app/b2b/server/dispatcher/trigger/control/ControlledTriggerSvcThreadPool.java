/*
 * Sizes the controlled pool that runs trigger services as a percentage of the server thread pool's
 * maximum size and keeps the result in a lazily created singleton.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;
import com.wm.util.Config;

/**
 * The share of the server thread pool that runs trigger services
 * (watt.server.dispatcher.triggerThreadPercent, 75 by default).
 */
public class ControlledTriggerSvcThreadPool extends ControlledThreadPool {

	public static final String NAME = "TRIGGER_DISPATCH_POOL";

	private static ControlledTriggerSvcThreadPool _instance;

	private ControlledTriggerSvcThreadPool(int maxLimit, int poolSize) {
		super(NAME, maxLimit, maxLimit - 1, poolSize);
	}

	public static synchronized ControlledTriggerSvcThreadPool getInstance() {
		if (_instance == null) {
			int poolSize = ThreadManager.getThreadPool().getMaxSize();
			int pct = Config.getIntProperty(75, "watt.server.dispatcher.triggerThreadPercent");
			// With 100 server threads and 75 percent this gives 75; with 1 thread, 0.75 rounds to
			// 1, and a size of 0 still gives 1.
			int max = Math.max(1, Math.round(pct / 100F * poolSize));
			_instance = new ControlledTriggerSvcThreadPool(max, poolSize);
		}
		return _instance;
	}
}
