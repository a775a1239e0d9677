package com.wm.app.b2b.server.diagnostic;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * This class provides facilities for dumping the current thread usage
 * without lock information.
 */
public class OldThreadDumper extends ThreadDumper {

	@Override
	public void init(ThreadMXBean tMxBean) {
		mxBean = tMxBean;
	}

	/**
	 * This method returns a string containing the date and thread count.
	 */
	@Override
	public String getDumpHeader() {
		StringBuffer buffer = new StringBuffer();
		getDumpHeader(buffer);
		return buffer.toString();
	}

	/**
	 * This method returns the stack trace for the given ThreadInfo object.
	 * 
	 * @param tInfo ThreadInfo object for which we require the stack trace.
	 * @return String containing the thread stack trace.
	 */
	@Override
	public String getStackTrace(ThreadInfo tInfo) {

		StringBuffer buffer = new StringBuffer();
		for (StackTraceElement e : tInfo.getStackTrace()) {
			buffer.append("\tat ").append(e.toString()).append('\n'); //$NON-NLS-1$
		}
		return buffer.toString();
	}

	/**
	 * This method gets the thread info for the given thread IDs with
	 * their full stack traces.
	 * 
	 * @param tIds IDs of the threads to be queried
	 * @return ThreadInfo results for the queried threads.
	 */	
	@Override
	public ThreadInfo[] getThreadInfo(long[] tIds) {
		// Integer.MAX_VALUE asks for the full stack of each thread with no lock detail.
		return mxBean.getThreadInfo(tIds, Integer.MAX_VALUE);
	}

	/**
	 * Deadlock detection is not supported by this dumper.
	 * 
	 * @return always null.
	 */
	@Override
	public String getDeadlocks() {
		// Callers must allow for null here, while the lock-aware dumper returns an empty string
		// when none are found.
		return null;
	}

}
