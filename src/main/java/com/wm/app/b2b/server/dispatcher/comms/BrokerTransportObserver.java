package com.wm.app.b2b.server.dispatcher.comms;

/** Told when the connection to the broker comes back (true) or is lost (false). */
public interface BrokerTransportObserver {

	/**
	 * isConnected is the state the broker connection has just reached.
	 */
	void update(boolean isConnected);
}
