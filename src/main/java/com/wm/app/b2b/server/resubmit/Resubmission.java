package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ThreadManager;

/**
 * Runs a stored service invocation again, as the user who first ran it, with its pipeline and
 * audit contexts (ResubmitTask). The invocation needs a server thread for its user and session:
 * the caller's own when it is one, otherwise one of the server's pool, whose run the caller waits
 * for.
 */
public class Resubmission
{
	public static void invokeServiceResubmission(ResubmitData data)
	{
		final ResubmitTask task = new ResubmitTask(data);
		// On a server thread the task runs inline, with the caller's user and session.
		if (Thread.currentThread() instanceof ServerThread)
		{
			task.run();
			return;
		}
		final Object done = new Object();
		final boolean[] finished = new boolean[1];
		ThreadManager.runTarget(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					// Set in finally, so the waiter is released even when the task throws.
					synchronized (done)
					{
						finished[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done)
		{
			// The loop rechecks the flag under the lock, covering a finish before the wait and
			// spurious wakeups.
			while (!finished[0])
			{
				try
				{
					done.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait and restores the flag; the task keeps running.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
