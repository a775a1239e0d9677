/*
 * Sends one pool's messages to the server journal under facility 126 and, once setLogFile has
 * opened a file, appends the same text to that file prefixed by the time and pool name. Static
 * helpers turn a code and its arguments into bundle text, into a ResourceException or into
 * readable names for connections and partitions. The pool name can change at any time and shows up
 * in every file line written after the change.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.util.Config;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ResourceBundle;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;

/**
 * The messages of one connection pool: facility 126 (texts in WmConnectionBundle, keyed
 * "126.code") in the server log, and in the pool's own log file when one is set.
 */
public class WmConnectionLogger
{
	static final int FACILITY = 126;
	static final String BUNDLE = "com.wm.app.b2b.server.jca.resources.WmConnectionBundle";

	/**
	 * Registers the facility when the class first loads, so the journal can find texts for
	 * facility 126 codes before any message is logged.
	 */
	static
	{
		FacilityInfo.register(new FacilityInfo(FACILITY, "SCC", BUNDLE));
	}

	private String _poolName;
	private PrintWriter _logFile = null;

	public WmConnectionLogger(String poolName)
	{
		_poolName = poolName;
	}

	public String getPoolName()
	{
		return _poolName;
	}

	public void setPoolName(String poolName)
	{
		_poolName = poolName;
	}

	/**
	 * Messages of this pool are also appended to the file.
	 */
	public synchronized void setLogFile(String fileName)
		throws ResourceException
	{
		try
		{
			// Append mode keeps the file's earlier lines, and autoflush writes each println out at
			// once.
			_logFile = new PrintWriter(new FileWriter(fileName, true), true);
		}
		catch (IOException e)
		{
			// The IOException is linked to the ResourceException, so JCA callers can still reach
			// the original cause.
			ResourceException re = new ResourceException(e.toString());
			re.setLinkedException(e);
			throw re;
		}
	}

	public void log(int code, int level, String[] args)
	{
		JournalLogger.logEntry(code, FACILITY, level, args);
		writeFile(buildResourceBundleString(code, args));
	}

	public void reportError(Throwable t)
	{
		// Code 9999 carries the throwable's text as its single argument.
		reportError(t, 9999, new String[] { String.valueOf(t) });
	}

	public void reportError(Throwable t, int code, String[] args)
	{
		JournalLogger.logEntry(code, FACILITY, JournalLogger.ERROR, args);
		writeFile(buildResourceBundleString(code, args) + ": " + t);
	}

	/**
	 * Synchronized together with setLogFile, so no line is written while the writer is being
	 * swapped; with no file set, the message goes only to the journal.
	 */
	private synchronized void writeFile(String text)
	{
		if (_logFile != null)
		{
			_logFile.println(new Date() + " [" + _poolName + "] " + text);
		}
	}

	/**
	 * The pools' own trace (watt.server.jca.connectionPool.debug).
	 */
	public static boolean getConnectionPoolDebug()
	{
		return "true".equalsIgnoreCase(Config.getProperty("false", "watt.server.jca.connectionPool.debug"));
	}

	public static void log(String message)
	{
		JournalLogger.logEntry(9999, FACILITY, JournalLogger.INFO, new Object[] { message });
	}

	public static String buildResourceBundleString(int code, String[] args)
	{
		// The bundle key is the prefix followed by the code number, so code 101 looks up the
		// prefix plus "101".
		return JournalLogger.getString(ResourceBundle.getBundle(BUNDLE), WmConnectionBundle.PREFIX + code, args);
	}

	public static ResourceException genResourceException(int code, String[] args)
	{
		// The exception carries the formatted text as its message and the bundle key as its error
		// code.
		return new ResourceException(buildResourceBundleString(code, args), WmConnectionBundle.PREFIX + code);
	}

	public static String getConnectionName(ManagedConnection mc)
	{
		if (mc == null)
			return "null";
		// The class name plus the identity hash in hex does not depend on the connection's own
		// hashCode or toString; an identity hash of 255 gives "...@ff".
		return mc.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(mc));
	}

	/**
	 * A request's partition is its ConnectionRequestInfo; requests without one share the default
	 * partition.
	 */
	public static String getPartitionName(ConnectionRequestInfo cri)
	{
		if (cri == null)
			return ResourceBundle.getBundle(BUNDLE).getString(WmConnectionBundle.DEFAULT_PARTITION_NAME);
		// Infos with the same toString text share a partition name.
		return cri.toString();
	}
}
