package com.wm.app.b2b.server.indoubtresolver.exceptions;


/**
 * The document history database could not be reached (no pool for its alias, or no connection).
 */
public class ConnectionException extends InDoubtException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String bundleKey) {
		// The cast picks the constructor with substitutions and passes none.
		super(bundleKey, (Object[]) null);
	}

	public ConnectionException(String bundleKey, Throwable t) {
		super(bundleKey, t, null);
	}
}
