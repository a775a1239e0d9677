/*
 * Extends RequestReplyException, so a request/reply handler also sees timeouts. The constructors
 * pass a cause, message, or bundle class, key, source id and parameters unchanged to their
 * RequestReplyException counterparts.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * No reply came within the wait time.
 */
public class TimeoutException extends RequestReplyException {

	public TimeoutException() {
		super();
	}

	public TimeoutException(Throwable t) {
		super(t);
	}

	public TimeoutException(String msg) {
		super(msg);
	}

	public TimeoutException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public TimeoutException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public TimeoutException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
