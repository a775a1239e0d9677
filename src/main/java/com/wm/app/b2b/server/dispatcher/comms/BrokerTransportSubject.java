package com.wm.app.b2b.server.dispatcher.comms;

/** Watches the connection to the broker and tells its observers when it changes. */
public interface BrokerTransportSubject {

	void registerObserver(BrokerTransportObserver observer);

	void unRegisterObserver(BrokerTransportObserver observer);

	/**
	 * Passes the new connection state to the registered observers.
	 */
	void notifyObserver(boolean isConnected);
}
