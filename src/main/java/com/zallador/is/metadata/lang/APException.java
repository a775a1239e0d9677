/*
 * Localized exception whose messages are looked up in APExceptionBundle under the source id "AP";
 * the cause-taking constructor wraps the innermost cause.
 */
package com.zallador.is.metadata.lang;

import com.zallador.is.metadata.resources.APExceptionBundle;
import com.wm.util.LocalizedException;

public class APException extends LocalizedException {
	public static final Class BUNDLE = APExceptionBundle.class;

	public static final String SOURCEID = "AP";

	/**
	 * Follows getCause to its end: A caused by B caused by C yields C.
	 */
	public static Throwable unrollException(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	public APException(String msg, Object[] params) {
		super(BUNDLE, msg, "AP", params);
	}

	public APException(Throwable cause) {
		super(unrollException(cause));
	}

	public APException(String msg) {
		this(msg, null);
	}
}
