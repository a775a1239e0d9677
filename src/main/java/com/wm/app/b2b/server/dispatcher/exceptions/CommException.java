/*
 * Exception used by the dispatcher's communication layer, built from a plain message, a cause, or
 * a resource bundle key with a source ID and optional substitutions. It also carries a severity
 * that starts at QUIET (0) and can be raised to ALARM (1) by whoever throws or handles it.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.util.LocalizedException;

public class CommException extends LocalizedException {

	public final static int QUIET = 0;
	public final static int ALARM = 1;
	
	/**
	 * A plain int with no range check, so setSeverity stores any value, not only QUIET or ALARM.
	 */
	private int severity = QUIET;
	String msg;
	
	public CommException() {
		super();
	}
	
	public CommException(Throwable t) {
		super(t);
	}
	
	public CommException(String msg) {
		super(msg);
		this.msg = msg;
	}
	
	public CommException(Class bundleClass,
						  String bundleKey,
						  String sourceId,
						  String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public CommException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public CommException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
	
	public String getMessage() {
		return super.getMessage();
	}

	public int getSeverity() {
		return severity;
	}
	
	public void setSeverity( int severity ) {
		this.severity = severity;
	}

}
