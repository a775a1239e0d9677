/*
 * A CommException subtype and the parent of EndpointUnavailableException and
 * TransportInterruptedException. Each constructor forwards its cause, message, or bundle class,
 * key, source id and parameter or parameter array to the matching CommException constructor.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * The transport failed to send, receive or acknowledge.
 */
public class TransportException extends CommException {

	public TransportException() {
		super();
	}

	public TransportException(Throwable t) {
		super(t);
	}

	public TransportException(String msg) {
		super(msg);
	}

	public TransportException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public TransportException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public TransportException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
