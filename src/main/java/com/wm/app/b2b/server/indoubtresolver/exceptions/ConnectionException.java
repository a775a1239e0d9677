package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.util.LocalizedException;

/**
 * The document history database could not be reached (no pool for its alias, or no connection).
 */
public class ConnectionException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String bundleKey) {
		super(InDoubtExceptionBundle.class, bundleKey, "");
	}

	public ConnectionException(String bundleKey, Throwable t) {
		super(InDoubtExceptionBundle.class, bundleKey, "", t, null);
	}
}
