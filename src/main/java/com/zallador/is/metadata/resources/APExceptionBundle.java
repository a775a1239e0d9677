/*
 * Resource bundle that supplies the message templates APException resolves through its BUNDLE
 * constant, keyed by APLog constants.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.metadata.util.APLog;
import com.wm.util.B2BListResourceBundle;

public class APExceptionBundle extends B2BListResourceBundle {
	public static final int BASE_NUM = 9000;
	/**
	 * Each row pairs an APLog key with its template; {0} and {1} are positional placeholders.
	 */
	private static final Object[][] CONTENTS = {
			{ APLog.EXC_MESSAGE, "{0}" }, 
			{ APLog.EXC_MESSAGEIID, "({0}) {1}" }, 
			{ APLog.EXC_CANNOT_PUBLISH_DURING_LOAD, "Cannot publish packages during load or unload" }, 
			{ APLog.EXC_OPERATION_ALREADY_IN_PROGRESS, "Operation already in progress" }, 
			{ APLog.EXC_INSUFFICIENT_CONFIGURATION, "Insufficient connection parameters set in configuration" }, 
			{ APLog.EXC_NO_STORE, "No connection to metadata store" }, 
			{ APLog.CANT_CREATE_CTX, "Could not create Session Context" }, 
			{ APLog.CANT_CLOSE_CONN, "Could not close connection to registry" }, 
			{ APLog.CANT_CREATE_CFG, "Could not create Configuration" } 
			};

	public String getProdGroup() {
		return "ISS";
	}

	public String getProdComponent() {
		// The component string is empty rather than null.
		return "";
	}

	public int getFacility() {
		return 138;
	}

	public Object[][] getContents() {
		return CONTENTS;
	}
}
