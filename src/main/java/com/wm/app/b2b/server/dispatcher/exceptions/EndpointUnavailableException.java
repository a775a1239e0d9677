/*
 * Sits under TransportException, so code catching TransportException also receives it. Every
 * constructor simply forwards its cause, message, or bundle class, bundle key, source id and
 * parameter or parameter array to the same-shaped TransportException constructor.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * The transport's endpoint (the broker) cannot be reached.
 */
public class EndpointUnavailableException extends TransportException {

	public EndpointUnavailableException() {
		super();
	}

	public EndpointUnavailableException(Throwable t) {
		super(t);
	}

	public EndpointUnavailableException(String msg) {
		super(msg);
	}

	public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
