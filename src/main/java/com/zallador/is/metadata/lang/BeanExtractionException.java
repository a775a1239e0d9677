/*
 * Subclass of APException that passes each argument straight to it, so messages and cause
 * unrolling behave identically.
 */
package com.zallador.is.metadata.lang;

public class BeanExtractionException extends APException {
	private static final long serialVersionUID = 1L;

	public BeanExtractionException(String msg, Object[] params) {
		super(msg, params);
	}

	public BeanExtractionException(Throwable cause) {
		super(cause);
	}

	public BeanExtractionException(String msg) {
		this(msg, null);
	}
}
