/*
 * Extends PersistenceException and so is caught with it and with CommException. The six
 * constructors only forward to the matching superclass constructor: no arguments, a cause, a
 * message, or a bundle class and key, a source id and parameters.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document store has no room for the document.
 */
public class OutOfStorageException extends PersistenceException {

	public OutOfStorageException() {
		super();
	}

	public OutOfStorageException(Throwable t) {
		super(t);
	}

	public OutOfStorageException(String msg) {
		super(msg);
	}

	public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
