package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * This service completion listener cleans up cached MTOM files when a service is completed.
 */
public class MTOMCachedFilesListener implements IServiceCompletionListener {

	/**
	 * specifies priority level of this listener.
	 */
	@Override
	public int getPriorityID() {
		// Priority 3 among service completion listeners.
		return 3;
	}

	/**
	 * Clean up the cached MTOM files when service fails.
	 *
	 * @param pipeline the IData pipeline available to the current request
	 * @param errorInfo information about the failure
	 */
	@Override
	public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException {
		// With force false, files are queued for deletion only if the current invoke state asks
		// for MTOM cache cleanup.
		MTOMCachedFilesManager.current().deleteCachedFiles(false);
	}

	/**
	 * Clean up the cached MTOM files when service is successfully complete
	 *
	 * @param pipeline the IData pipeline available to the current request
	 */
	@Override
	public void serviceSucceeded(IData pipeline) throws ServerException {
		// Succeeded and failed share the same cleanup, so cached files are released whatever the
		// outcome.
		MTOMCachedFilesManager.current().deleteCachedFiles(false);
	}

}
