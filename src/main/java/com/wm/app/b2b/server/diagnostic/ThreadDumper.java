package com.wm.app.b2b.server.diagnostic;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * Writes a thread dump from the JVM's thread bean: a header (time and thread count), and for
 * each thread a header line and its stack.
 */
public abstract class ThreadDumper {

	/**
	 * Set by init; getDumpHeader(StringBuffer) reads it, so init must run before any dump is
	 * written.
	 */
	protected ThreadMXBean mxBean;

	public abstract void init(ThreadMXBean tMxBean);

	public abstract String getDumpHeader();

	public abstract String getStackTrace(ThreadInfo tInfo);

	public abstract ThreadInfo[] getThreadInfo(long[] tIds);

	public abstract String getDeadlocks();

	/**
	 * Appends the time of the dump and the number of live threads.
	 */
	protected void getDumpHeader(StringBuffer buffer) {
		buffer.append("Full thread dump at ").append(new Date()).append('\n');
		buffer.append("Thread count: ").append(mxBean.getThreadCount()).append("\n\n");
	}

	/**
	 * The line that starts a thread's entry: its name, id and state.
	 */
	public String getThreadHeader(ThreadInfo tInfo) {
		// Starting with a newline and a quote leaves a blank line between entries, e.g.
		// "\n\"main\" Id=1 in RUNNABLE\n".
		StringBuffer buffer = new StringBuffer("\n\"");
		buffer.append(tInfo.getThreadName()).append("\" Id=").append(tInfo.getThreadId());
		buffer.append(" in ").append(tInfo.getThreadState());
		if (tInfo.isSuspended()) {
			buffer.append(" (suspended)");
		}
		if (tInfo.isInNative()) {
			buffer.append(" (running in native)");
		}
		buffer.append('\n');
		return buffer.toString();
	}

	/**
	 * A lock's name (class@hash) as a thread dump shows it: "<0xhash> (a class)".
	 */
	protected static String formatLockName(String lockName) {
		if (lockName == null) {
			return "";
		}
		// The name is split at the last '@', e.g. java.lang.Object@1a2b gives "<0x1a2b> (a
		// java.lang.Object)".
		int at = lockName.lastIndexOf('@');
		// A name without '@' is shown unchanged.
		if (at < 0) {
			return lockName;
		}
		return "<0x" + lockName.substring(at + 1) + "> (a " + lockName.substring(0, at) + ")";
	}
}
