/*
 * Exception whose message is always the bundle entry keyed by APLog.EXC_NO_STORE.
 */
package com.zallador.is.metadata.library;

import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.util.APLog;

public class NoStoreException extends APException {
	public NoStoreException() {
		super(APLog.EXC_NO_STORE);
	}
}
