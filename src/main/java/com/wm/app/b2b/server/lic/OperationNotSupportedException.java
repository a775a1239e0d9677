package com.wm.app.b2b.server.lic;

/**
 * Thrown by a licence component asked for something it does not hold, such as an expiry date.
 */
public class OperationNotSupportedException extends Exception {

	/**
	 * Changing this breaks the reading of instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	public OperationNotSupportedException() {
		super();
	}
}
