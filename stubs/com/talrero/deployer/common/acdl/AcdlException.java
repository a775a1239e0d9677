/*
 * Stand-in for the maker's ACDL library (deployer common): the exception its composite and
 * partial composite operations throw.
 */
package com.talrero.deployer.common.acdl;

public class AcdlException extends Exception {
	private static final long serialVersionUID = 1L;

	public AcdlException(String message) {
		super(message);
	}

	public AcdlException(Throwable cause) {
		super(cause);
	}

	public AcdlException(String message, Throwable cause) {
		super(message, cause);
	}
}
