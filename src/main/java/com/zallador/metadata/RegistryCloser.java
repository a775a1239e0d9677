package com.zallador.metadata;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.util.TimedCallback;

/**
 * <h5>Description</h5>
 * Handles the closing of the registry connections when the overarching RegistryManager class
 * decides it has to.
 */
class RegistryCloser implements TimedCallback<String, Registry>{

	/**
	 * Set by the map just before run(), naming the entry that timed out or was removed.
	 */
	private Registry reg;

	public void setRemovedItem(String key, Registry val) {
		this.reg = val;
	}

	public void run() {
		try {
			// Closes the connection; a close failure is logged and the entry is dropped
			// regardless.
			reg.disconnect();
		}
		catch (RegistryException e) {
			// log the problem and lose the registry on the floor...
			AuditLogManager.errorLog(e);
		}
		
	}

}
