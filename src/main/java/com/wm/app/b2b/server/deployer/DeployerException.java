package com.wm.app.b2b.server.deployer;

/**
 * A failure of the deployer: extracting, deploying or writing assets and their descriptors.
 */
public class DeployerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeployerException(String message) {
		super(message);
	}

	/** Carries the cause's message as its own. */
	public DeployerException(Throwable cause) {
		// A null cause gives a null message; otherwise the message is the cause's getMessage, not
		// its toString.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public DeployerException(String message, Throwable cause) {
		super(message, cause);
	}
}
