package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document is not of a publishable type, does not match its type, or cannot be coded.
 */
public class InvalidDocumentException extends CommException {

	/**
	 * Extends CommException directly, not TransportException, so transport failure handlers do not
	 * catch it. Constructors pass arguments up unchanged.
	 */
	public InvalidDocumentException() {
		super();
	}

	public InvalidDocumentException(Throwable t) {
		super(t);
	}

	public InvalidDocumentException(String msg) {
		super(msg);
	}

	public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
