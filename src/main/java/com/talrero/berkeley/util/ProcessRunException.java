/*
 * Checked exception that carries only a message about a failed process run.
 */
package com.talrero.berkeley.util;

public class ProcessRunException extends Exception {
    public ProcessRunException(String msg) {
	super(msg);
    }
}
