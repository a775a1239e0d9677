package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;
import com.wm.util.Config;

/**
 * The share of the server thread pool that reads documents from the broker into the trigger
 * stores (watt.server.dispatcher.inboundThreadPercent, 10 by default).
 */
public class ControlledInboundSvcThreadPool extends ControlledThreadPool {

	public static final String NAME = "INBOUND_DISPATCH_POOL";

	private static ControlledInboundSvcThreadPool _instance;

	private ControlledInboundSvcThreadPool(int maxLimit, int poolSize) {
		super(NAME, maxLimit, maxLimit - 1, poolSize);
	}

	public static synchronized ControlledInboundSvcThreadPool getInstance() {
		if (_instance == null) {
			// Sized once, on first use; later changes to the pool size or the property are not
			// picked up.
			int poolSize = ThreadManager.getThreadPool().getMaxSize();
			int pct = Config.getIntProperty(10, "watt.server.dispatcher.inboundThreadPercent");
			// For example, 10% of 75 threads is 7.5, which rounds to 8. There is always at least 1
			// thread, even for 0% or a very small pool.
			int max = Math.max(1, Math.round(pct / 100F * poolSize));
			_instance = new ControlledInboundSvcThreadPool(max, poolSize);
		}
		return _instance;
	}
}
