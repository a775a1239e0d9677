/*
 * A CommException subtype and the parent of TimeoutException, so one handler here catches both.
 * Each constructor hands its cause, message, or bundle class, key, source id and parameter or
 * array straight to CommException.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A request/reply exchange failed.
 */
public class RequestReplyException extends CommException {

	public RequestReplyException() {
		super();
	}

	public RequestReplyException(Throwable t) {
		super(t);
	}

	public RequestReplyException(String msg) {
		super(msg);
	}

	public RequestReplyException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public RequestReplyException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public RequestReplyException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
