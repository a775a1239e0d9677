package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.axiom.attachments.lifecycle.impl.FileAccessor;
import org.apache.axiom.attachments.lifecycle.impl.LifecycleManagerImpl;

/**
 *
 * 1) Add service completion listeners to delete the files at the end of web service invocation.
 * 2) Keep all cached files in a queue and use a different thread to delete all cached files.
 *
 */
public class MTOMCachedFilesManager extends LifecycleManagerImpl {

	private static MTOMCachedFilesManager manager = null;

	private MTOMCachedFilesListener listener = null;
	/**
	 * Cached files waiting to be deleted.
	 */
	private BlockingQueue<File> cachedFilesQueue = null;

	/**
	 * A dedicated thread for deleting cached files in Queue.
	 */
	private ExecutorService cleanupManager = null;

	private boolean isRunning = true;

	private MTOMCachedFilesManager() {
		super();
		listener = new MTOMCachedFilesListener();
		cachedFilesQueue = new LinkedBlockingQueue<File>();
		// A single worker thread, so queued files are deleted one at a time in queue order.
		cleanupManager = Executors.newSingleThreadExecutor();
		cleanupManager.execute(new CachedFilesDeleter());
		// Queues leftovers from a previous run. The deleter thread is already started, so they are
		// removed in the background.
		removeExistingCachedFiles();
	}

	/**
	 * Lazy singleton without synchronization. Concurrent first calls may construct more than one
	 * manager, each with its own deleter thread.
	 */
	public static MTOMCachedFilesManager current() {
		if (manager == null) {
			manager = new MTOMCachedFilesManager();
		}
		return manager;
	}

	@Override
	public FileAccessor create(String attachmentDir) throws IOException {
		FileAccessor accessor = super.create(attachmentDir);
		try {
			// The listener is registered on every create call so that completion of the current
			// service triggers deletion of its files.
			ServiceCompletionImpl.getInstance().addListener(listener);
			putCachedFilesToInvokeState(accessor);
		} catch (ServerException e) {
			JournalLogger.logError(9998, 88, e);
		}
		return accessor;
	}

	/**
	 * Cached files can be left in the cached file location if
	 *  the server is restarted or some unexpected crash happens.
	 */
	private void removeExistingCachedFiles() {
		String cachedFilesLocation = Config.getProperty(
				WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY);
		File f = new File(cachedFilesLocation);
		if (f.exists() && f.isDirectory()) {
			// listFiles returns null on an I/O error, which would make Arrays.asList throw here.
			cachedFilesQueue.addAll(Arrays.asList(f.listFiles()));
		}
	}

	/**
	 * Put cached files in current InvokeState.
	 *
	 * @param accessor
	 */
	@SuppressWarnings("unchecked")
	private void putCachedFilesToInvokeState(FileAccessor accessor) {
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			List<File> cachedFiles = null;
			Object obj = state.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
			if (obj == null) {
				// Files accumulate per invoke state, so one invocation that creates several
				// attachments gets all of them deleted together.
				cachedFiles = new ArrayList<File>();
			} else {
				cachedFiles = (List<File>) obj;
			}
			cachedFiles.add(accessor.getFile());
			state.setPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY, cachedFiles);
		}
	}

	/**
	 * Whenever we need to delete cached files, we have to invoke this method to delete it for consistency.
	 *
	 * @return List of files we try to delete from current InvokeState
	 */
	@SuppressWarnings("unchecked")
	private List<File> getCachedFilesFromInvokeState() {
		// Assumes a current invoke state exists; with none, this throws a NullPointerException.
		List<File> list = (List<File>) InvokeState.getCurrentState().getPrivateData(
				WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
		return list;
	}

	public void deleteCachedFiles(boolean force) {
		InvokeState currentState = InvokeState.getCurrentState();
		if( force || (currentState!=null && currentState.cleanUpMTOMCachedFiles())){
			// queue the files cached for the current invocation for deletion
			List<File> cachedFiles = getCachedFilesFromInvokeState();
			if (cachedFiles != null && cachedFiles.size() > 0) {
				cachedFilesQueue.addAll(cachedFiles);
			}
		}
	}

	/**
	 * Tells if the cached file manager is running or stopped
	 *
	 * @return true, if it is running; otherwise false.
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * If any operation needs to stop server, stopping invocation or turn
	 * server to safe mode execution, server should use this method to turn off
	 * cached file manager.
	 *
	 * @param isRunning
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Deletes the file; if that fails while running, it is queued again.
	 *
	 * @param file
	 * @throws IOException
	 */
	public void delete(File file) throws IOException {
		if (file != null && file.exists()) {
			if (!file.delete()) {
				// It is possible that the file cannot be deleted because it is
				// still open.
				if (isRunning()) {
					// wait for 5 secs and try to delete it again
					try {
						// Waits 5 seconds before requeueing, so a file that is still open is
						// retried at most about every 5 seconds instead of in a tight loop. This
						// sleep also blocks the single deleter thread.
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
					}
					// A failed delete is requeued only while the manager is running. After a stop,
					// the file is left on disk.
					cachedFilesQueue.add(file);
				}
			}
		}
	}

	class CachedFilesDeleter implements Runnable {

		public void run() {
			// take() blocks until a file is queued, so clearing isRunning stops the loop only
			// after one more file arrives.
			while (isRunning()) {
				File oneFile = null;
				try {
					oneFile = cachedFilesQueue.take();
					delete(oneFile);
				} catch (IOException e) {
					JournalLogger.logError(9998, 88, e);
				} catch (InterruptedException e) {
				}
			}
			// once stopped, delete whatever is left in the queue
			for (File oneFile : cachedFilesQueue) {
				try {
					delete(oneFile);
				} catch (IOException e) {
					JournalLogger.logError(9998, 88, e);
				}
			}
		}
	}
}
