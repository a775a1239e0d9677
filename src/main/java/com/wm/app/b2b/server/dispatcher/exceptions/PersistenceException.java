/*
 * The common parent of DupeMsgException and OutOfStorageException and a child of CommException.
 * Its constructors hand their cause, message, or bundle class, key, source id and parameters
 * straight to the matching CommException constructor.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document store failed to keep or hand out a document.
 */
public class PersistenceException extends CommException {

	public PersistenceException() {
		super();
	}

	public PersistenceException(Throwable t) {
		super(t);
	}

	public PersistenceException(String msg) {
		super(msg);
	}

	public PersistenceException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public PersistenceException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public PersistenceException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
