package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.jdbc.InternalDB;
import com.wm.app.b2b.server.stats.Statistics;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * User tasks in IS_USER_TASKS through the ScheduleManager, and the arithmetic of their run times.
 */
public class SchedulerTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// ScheduleManager is started last, after everything it runs tasks with.
		InternalDB.init();
		// the server's home: its config directory holds the ACLs a task's invoke is checked against
		Server.setResources(new Resources(new File("scheduler-home").getAbsoluteFile(), true));
		// completed tasks stay, so that a run's error can be read
		System.setProperty("watt.server.scheduler.deleteCompletedTasks", "false");
		// the server's thread pool, which runs the scheduler and its tasks, its users, statistics
		// and sessions (a task runs as its user, in a session of its own)
		ThreadManager.init();
		// users.cnf is read from the working directory, not from scheduler-home.
		UserManager.initOffline(new File("users.cnf"));
		Statistics.init();
		StateManager.init();
		ScheduleManager.init();
	}

	static long at(int y, int mon, int d, int h, int min)
	{
		// clear zeroes seconds and milliseconds, so the times compare exactly. Months count from 0
		// and the time zone is local.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	public void repeatingTasksStepFromTheLastSlot()
	{
		long start = at(2030, Calendar.JANUARY, 1, 10, 0);
		// 60000 ms from a start in 2030. Two steps give start + 2 × 60000 = start + 120000.
		ScheduledTask.Simple s = new ScheduledTask.Simple(60000L, false, start, 0L);
		s.calcNextTime();
		s.calcNextTime();
		assertEquals(start + 120000L, s.getNextRun());
	}

	@Test
	public void complexTasksFollowTheirMasks() throws Exception
	{
		// minute 30 of every hour, every day
		ScheduledTask.Mask m = new ScheduledTask.Mask(1L << 30, 0, 0, 0, 0, false,
				at(2030, Calendar.JANUARY, 1, 10, 5), 0L);
		// From 10:05 the first slot is 10:30, then 11:30.
		assertEquals(at(2030, Calendar.JANUARY, 1, 10, 30), m.getNextRun());
		m.calcNextTime();
		assertEquals(at(2030, Calendar.JANUARY, 1, 11, 30), m.getNextRun());

		// Mondays at 09:00, from Wednesday 2 January 2030
		ScheduledTask.Mask mon = new ScheduledTask.Mask(1L, 1 << 9, 0, 1 << (Calendar.MONDAY - 1), 0, false,
				at(2030, Calendar.JANUARY, 2, 12, 0), 0L);
		assertEquals(at(2030, Calendar.JANUARY, 7, 9, 0), mon.getNextRun());

		// 30 February never comes
		try
		{
			// Bit 29 of the day mask is day 30 and bit 1 of the month mask is February. The
			// constructor throws ServiceException.
			new ScheduledTask.Mask(1L, 1, 1 << 29, 0, 1 << 1, false, at(2030, Calendar.JANUARY, 1, 0, 0), 0L);
			fail("a date that never comes should be refused");
		}
		catch (ServiceException expected)
		{
		}
	}

	@Test
	public void aLeapDayTaskWaitsForTheNextLeapYear() throws Exception
	{
		// 00:00 on 29 February, from 1 January 2030: February 2030 has no 29th, so 2032
		ScheduledTask.Mask m = new ScheduledTask.Mask(1L, 1, 1 << 28, 0, 1 << 1, false,
				at(2030, Calendar.JANUARY, 1, 0, 0), 0L);
		assertEquals(at(2032, Calendar.FEBRUARY, 29, 0, 0), m.getNextRun());
	}

	@Test
	public void tasksAreAddedSuspendedResumedRemovedAndRun() throws Exception
	{
		// Due in 500 ms. Its service does not exist, so its run leaves an error.
		String once = ScheduleManager.addOneTimeTask("once", "no.such:service", "$any", "Administrator",
				0L, 0, System.currentTimeMillis() + 500, null, false, null, false);
		String every = ScheduleManager.addRepeatingTask("every", "no.such:service", "$any", "Administrator",
				0L, 0, 3600000L, false, System.currentTimeMillis() + 3600000L, 0L, null, false, null, false);
		String cron = ScheduleManager.addComplexTask("cron", "no.such:service", "$any", "Administrator",
				0L, 0, 1L, 1, 0, 0, 0, false, System.currentTimeMillis(), 0L, null, false, null, false);
		// Only the repeating and complex tasks are checked in this list.
		assertTrue(Arrays.asList(ScheduleManager.getTaskIDs(false, false)).containsAll(Arrays.asList(every, cron)));
		assertEquals(ScheduledTask.TYPE_COMPLEX, ScheduleManager.getTask(cron).getType());

		assertTrue(ScheduleManager.suspendTask(every));
		// The manager reports a suspended task as state 2 and a resumed one as 0.
		assertEquals(2, ScheduleManager.getTask(every).getState());
		assertTrue(ScheduleManager.resumeTask(every));
		assertEquals(0, ScheduleManager.getTask(every).getState());

		assertTrue(ScheduleManager.cancelTask(cron));
		try
		{
			// A cancelled task's lookup throws SQLException.
			ScheduleManager.getTask(cron);
			fail("a removed task should be unknown");
		}
		catch (SQLException expected)
		{
		}

		// the one-time task runs on time; its unknown service is its error. (The run loop waits
		// for the server to have started; here the test takes its step.)
		Thread.sleep(600);
		ScheduleDB.runNextTask();
		ScheduledTask t = null;
		// Up to 100 polls of 100 ms, about 10 s, for the run's error. deleteCompletedTasks false
		// keeps the task readable.
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(100);
			t = ScheduleManager.getTask(once);
			if (t.getLastError() != null)
				break;
		}
		assertNotNull("the task ran", t.getLastError());
		assertTrue(t.getLastError(), t.getLastError().indexOf("no.such") >= 0);
	}
}
