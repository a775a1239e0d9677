package com.wm.app.b2b.server.diagnostic;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * This class provides facilities for dumping the current thread usage,
 * including locked monitors and synchronizers where the JVM reports them.
 */
public class LockInfoThreadDumper extends ThreadDumper {

	/**
	 * Cached once in init so each dump asks for the same lock detail the JVM supports.
	 */
	boolean monUsageSupported;
	boolean synchUsageSupported;

	@Override
	public void init(ThreadMXBean tMxBean) {
		mxBean = tMxBean;
		monUsageSupported = mxBean.isObjectMonitorUsageSupported();
		synchUsageSupported = mxBean.isSynchronizerUsageSupported();
	}

	/**
	 * This method returns a string containing the date, thread count and
	 * information if object monitors or synchronizers are unavailable.
	 */
	@Override
	public String getDumpHeader() {
		StringBuffer buffer = new StringBuffer();
		getDumpHeader(buffer);
		if (!mxBean.isObjectMonitorUsageSupported()) {
			buffer.append("This JVM does not report Object Monitor usage.\n"); //$NON-NLS-1$
		}
		if (!mxBean.isSynchronizerUsageSupported()) {
			buffer.append("This JVM does not report Synchronizer usage.\n"); //$NON-NLS-1$
		}
		return buffer.toString();
	}

	/**
	 * This method returns the stack trace for the given ThreadInfo object. This stack
	 * trace will contain information about locked synchronizers and locks being waited
	 * on when the information is available.
	 * 
	 * @param tInfo ThreadInfo object for which we require the stack trace.
	 * @return String containing the thread stack trace.
	 */
	@Override
	public String getStackTrace(ThreadInfo tInfo) {

		StringBuffer buffer = new StringBuffer();

		getLockedSynchronizers(buffer, tInfo, synchUsageSupported);

		MonitorInfo[] monitors = null;
		int monIndex = -1;
		int nextDepth = -1;

		if (monUsageSupported) {
			// getLockedStackDepth is the frame index holding each monitor; nextDepth stays -1 when
			// there are none, so no frame matches it.
			monitors = tInfo.getLockedMonitors();
			// Monitors are returned in the order of stack depth, so walk them
			// alongside the stack and show each one at the frame that owns it.
			if (monitors.length > 0) {
				monIndex++;
				nextDepth = monitors[monIndex].getLockedStackDepth();
			}
		}

		StackTraceElement[] stack = tInfo.getStackTrace();

		// Frame 0 is the top of the stack, the only frame where a thread waits on a lock, so the
		// waiting line goes after it.
		for (int i = 0; i < stack.length; i++) {

			//Add stack trace
			buffer.append("\tat ").append(stack[i].toString()).append('\n'); //$NON-NLS-1$

			if (i == 0 && tInfo.getLockName() != null) {
				buffer.append(getBlockingThread(tInfo));
			}

			// Check if lock (monitor) is owned by current stack
			if (monUsageSupported) {
				// A while rather than an if, because one frame can hold several monitors, which
				// then share the same depth.
				while (nextDepth == i) {
					buffer.append("\t- locked "); //$NON-NLS-1$
					buffer.append(formatLockName(monitors[monIndex].toString())).append('\n');
					monIndex++;
					if (monIndex < monitors.length) {
						nextDepth = monitors[monIndex].getLockedStackDepth();
					} else {
						// Resetting to -1 ends the walk once every monitor is printed, so monIndex
						// never runs past the array.
						nextDepth = -1;
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * This method gets the thread info for the given thread IDs, including
	 * locked monitors and synchronizers where supported.
	 * 
	 * @param tIds IDs of the threads to be queried
	 * @return ThreadInfo results for the queried threads.
	 */
	@Override
	public ThreadInfo[] getThreadInfo(long[] tIds) {
		// Passing false for either flag keeps the JVM from collecting lock data it cannot report.
		return mxBean.getThreadInfo(tIds, monUsageSupported, synchUsageSupported);
	}

	/**
	 * This method finds deadlocks in the current thread set. 
	 * 
	 * @return String containing details of any deadlocks found.
	 */
	@Override
	public String getDeadlocks() {

		StringBuffer buffer = new StringBuffer();

		if (synchUsageSupported) {
			// findDeadlockedThreads also covers ownable synchronizers, so it is only called when
			// that usage is supported; it returns null when no thread is deadlocked.
			long[] tIds = mxBean.findDeadlockedThreads();
			if (tIds != null && tIds.length > 0) {
				buffer.append("\n\n----- Deadlocked Threads -----\n\n"); //$NON-NLS-1$
				for (long id : tIds) {
					ThreadInfo info = mxBean.getThreadInfo(id);
					buffer.append("\"").append(info.getThreadName()).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
					buffer.append(" Id=").append(info.getThreadId()).append('\n'); //$NON-NLS-1$
				}
			}
		}
		return buffer.toString();
	}

	// Appends the info on synchronizers locked by the given thread
	// to the given buffer.
	private static void getLockedSynchronizers(StringBuffer buffer, ThreadInfo tInfo, boolean isUsageSupported) {
		if (isUsageSupported) {
			LockInfo[] syncs = tInfo.getLockedSynchronizers();
			for (LockInfo l : syncs) {
				buffer.append("- locked ").append(formatLockName(l.toString())).append('\n'); //$NON-NLS-1$
			}
		}
	}

	// Returns string containing lock info and thread holding lock
	// for the given thread info.
	private static String getBlockingThread(ThreadInfo tInfo) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\t- waiting on "); //$NON-NLS-1$
		buffer.append(formatLockName(tInfo.getLockName()));

		// -1 means no thread owns the lock, so no owner is shown.
		if (tInfo.getLockOwnerId() != -1) {
			buffer.append(" owned by thread=\"").append(tInfo.getLockOwnerName()); //$NON-NLS-1$
			buffer.append("\" Id=").append(tInfo.getLockOwnerId()); //$NON-NLS-1$
		}
		buffer.append('\n');
		return buffer.toString();
	}

}
