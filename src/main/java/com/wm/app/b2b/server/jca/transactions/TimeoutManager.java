package com.wm.app.b2b.server.jca.transactions;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Timeout manager will manage timeouts for a given component.
 * These timeouts are relative and have resolution down to the
 * level of the pollInterval.
 */
public class TimeoutManager implements Runnable
{

	/**
	 * Singleton 
	 */
	private static TimeoutManager tom = null;
	private static Object tomLock = new Object();

	/**
	 * Default name for the timeout manager
	 */
	public static final String NAME = "SCC TX Timeout Manager";
	
	/**
	 * How long to sleep between checks on the vector (ms)
	 */
	public static final long DEFAULT_POLL_INTERVAL = 2000;

	/**
	 * Default timeout value.(-1 means infinite)
	 */
	public static final long DEFAULT_TIMEOUT = -1;

	/**
	 * The interval between polls in ms
	 */
	private long pollInterval = -1;

	/**
	 * The timeout manager thread
	 */
	private boolean cancelled = false;
	private static Thread thread = null;

	/**
	 * Constructor taking the poll interval in ms
	 */
	protected TimeoutManager(long pollInterval) 
	{
		this.pollInterval = pollInterval;
	}

	/**
	 * Retrieve an instance for this timeout manager
	 */
	public static TimeoutManager getInstance(long pollInterval)
	{
		// Only the first call's pollInterval takes effect. Later calls return the existing
		// instance and ignore their argument.
		if (tom == null)
		{
			tom = new TimeoutManager(pollInterval);

			/**
			 * start up the thread
			 */
			thread = new Thread(tom);
			thread.setName(NAME);
			// Daemon, so the thread never keeps the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		return tom;
	}

	/**
	 * A record is contained in this vector when its manager should be
	 * probed for timeout expiration.
	 */
	private Vector set = new Vector();

	/**
	 * Add an object to the timeout vector
	 */
	public void add(Timeout to)
	{
		set.add(to);
	}

	/**
	 * Remove an object from the timeout vector
	 */
	public void remove(Timeout to)
	{
		set.remove(to);	
	}

	/**
	 * The interrupt cuts the current sleep short, so the loop sees the flag without waiting a full
	 * poll.
	 */
	public void cancel()
	{
		cancelled = true;
		thread.interrupt();
	}

	/**
	 * Run the Timeout Manager thread
	 */
	public void run()
	{
		while (!cancelled)
		{
			try
			{
				// Expiry is noticed up to one poll late. With the 2000 ms default, a timeout
				// expiring just after a poll fires about 2 s later.
				Thread.sleep(pollInterval);

				// Removing from the Vector during this enumeration can skip the next element. That
				// element is then checked on the following poll.
				Enumeration enumvar = set.elements();

				while (enumvar.hasMoreElements())
				{
					Timeout t = (Timeout)enumvar.nextElement();
				
					if (t.isExpired())
					{
						set.remove(t);
						try
						{
							t.timeout();
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}	
				}
			}
			catch(Throwable thr){}
		}
	}
}
