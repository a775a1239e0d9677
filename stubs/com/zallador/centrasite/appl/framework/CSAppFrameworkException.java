/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the exception its configuration, mapping, type and search calls throw.
 */
package com.zallador.centrasite.appl.framework;

public class CSAppFrameworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public CSAppFrameworkException(String message) {
		super(message);
	}

	public CSAppFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public CSAppFrameworkException(Throwable cause) {
		super(cause);
	}
}
