package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.util.LocalizedException;

/**
 * The in-doubt resolver could not work out or record whether a document was processed.
 */
public class InDoubtException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	/**
	 * The key names a message in InDoubtExceptionBundle; subs fill its placeholders.
	 */
	public InDoubtException(String bundleKey, Object[] subs) {
		super(InDoubtExceptionBundle.class, bundleKey, "", subs);
	}

	public InDoubtException(String bundleKey, Throwable t, Object[] subs) {
		super(InDoubtExceptionBundle.class, bundleKey, "", t, subs);
	}

	/**
	 * Only wraps the cause, with no bundle message of its own.
	 */
	public InDoubtException(Throwable t) {
		super(t);
	}
}
