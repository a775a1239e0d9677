/*
 * A PersistenceException subtype, so handlers for PersistenceException or CommException catch it
 * too. Each constructor passes its arguments unchanged to the matching superclass constructor: a
 * cause, a message, or a bundle class and key with a source id and parameters.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document already held by a store came again.
 */
public class DupeMsgException extends PersistenceException {

	public DupeMsgException() {
		super();
	}

	public DupeMsgException(Throwable t) {
		super(t);
	}

	public DupeMsgException(String msg) {
		super(msg);
	}

	public DupeMsgException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public DupeMsgException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public DupeMsgException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
