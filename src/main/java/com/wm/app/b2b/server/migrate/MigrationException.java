package com.wm.app.b2b.server.migrate;

/**
 * Raised on all migration-related errors: a bad argument or setting, a file that cannot be read
 * or written, a migrator that cannot be created or fails.
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}

	/**
	 * Wraps the cause; its message becomes this exception's message.
	 */
	public MigrationException(Throwable cause) {
		// The cause's localized message is used alone. Exception(Throwable) would have used
		// cause.toString(), which adds the class name. A null cause gives a null message.
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
	}

	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
