package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The transport factories of the dispatcher, by name. The broker's ("BROKERTRANSPORTFACTORY") is
 * made and initialized on first use.
 */
public class CommsFactory {

	public static final String BROKER_TRANSPORT_FACTORY = "BROKERTRANSPORTFACTORY";

	private static final Hashtable _factories = new Hashtable();

	private CommsFactory() {
	}

	/**
	 * Only the broker factory is made on demand. Any other name that was not registered gives
	 * null.
	 */
	public static synchronized TransportFactory getFactory(String name) {
		TransportFactory tf = (TransportFactory) _factories.get(name);
		if (tf == null && BROKER_TRANSPORT_FACTORY.equals(name)) {
			tf = new BrokerTransportFactory();
			register(name, tf);
		}
		return tf;
	}

	/** Registers and initializes a factory; a failed init is logged and the factory kept. */
	public static synchronized void register(String name, TransportFactory tf) {
		JournalLogger.logDebug(28, 98, name);
		// Stored before init, so a factory whose init failed is still returned, started and shut
		// down.
		_factories.put(name, tf);
		try {
			tf.init();
		} catch (CommException ce) {
			JournalLogger.logError(18, 98, ce);
		}
	}

	/**
	 * The first start that throws stops the loop, and later factories stay unstarted.
	 */
	public static void start() throws CommException {
		Enumeration e = _factories.elements();
		while (e.hasMoreElements()) {
			((TransportFactory) e.nextElement()).start();
		}
	}

	/**
	 * A throwing shutdown leaves later factories running and the table uncleared.
	 */
	public static synchronized void shutdown() throws CommException {
		Enumeration e = _factories.elements();
		while (e.hasMoreElements()) {
			((TransportFactory) e.nextElement()).shutdown();
		}
		_factories.clear();
	}
}
