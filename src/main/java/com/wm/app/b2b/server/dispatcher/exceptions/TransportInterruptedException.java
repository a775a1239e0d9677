/*
 * Extends TransportException, so handlers written for transport failures also catch interrupted
 * waits. Its constructors do nothing beyond forwarding a cause, message, or bundle class, key,
 * source id and parameters to the same-shaped TransportException constructor.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A wait on the transport was interrupted.
 */
public class TransportInterruptedException extends TransportException {

	public TransportInterruptedException() {
		super();
	}

	public TransportInterruptedException(Throwable t) {
		super(t);
	}

	public TransportInterruptedException(String msg) {
		super(msg);
	}

	public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
