/*
 * Stand-in for the maker's event (EDA) utility: the unchecked exception it raises, for instance
 * for a configuration it cannot read.
 */
package com.zallador.eda.utility.log;

public class EDARuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EDARuntimeException(String message) {
		super(message);
	}

	public EDARuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
