package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class ScheduleManager implements Runnable {

    private static ScheduleManager gSingleton = null;

    private static volatile boolean gRunning = false;

    private static volatile boolean gPaused = false;

    private static Semaphore gSem = new Semaphore(0);

    // internally launched thread id
    private static String threadId;

    /**
     * Start the scheduler
     * @throws SQLException
     * @throws IOException
     * @throws ServiceException
     */
    public synchronized static void init() throws SQLException, IOException, ServiceException {
        // Repeated calls do nothing once the scheduler is running, so only one run loop thread is
        // ever launched.
        if (gRunning)
            return;
        // The run loop is started only when the database is ready; if init reports false, gRunning
        // stays false and a later call can try again.
        if (ScheduleDB.init()) {
            gRunning = true;
            // The singleton must be assigned before any task is added, because wakeup()
            // synchronizes on its lock.
            threadId = ThreadManager.runTarget(gSingleton = new ScheduleManager());
        }
    }

    /**
     * Halt the schedule manager, called during server down
     */
    public synchronized static void shutdown() {
        // Cleared before the interrupt so the woken loop sees false and exits instead of waiting
        // again.
        gRunning = false;
        if(ClusterManager.isClusterAware()) {
        	try {
				// In a cluster, this node's task rows are deleted on shutdown; a failure is logged
				// and shutdown carries on.
				ScheduleDB.deleteAllTaskFromDb();
			} catch (SQLException e) {
				Server.logError(e);
			}
        }
        ThreadManager.interrupt(threadId);
    }

    /**
     * Return how long the schedule manager should sleep when there are no
     * tasks scheduled to run.
     *
     * @return the maximum time the scheduler will wait for a task as # ms
     */
    public static long getMaxWait() {
        // The property is in seconds and is multiplied by 1000 to give milliseconds, so the
        // default of 60 yields 60000 ms.
        long l = 1000 * Config.getIntProperty(60,
                                              "watt.server.scheduler.maxWait");
        // An out-of-range value is only logged, never clamped; the caller receives it as is,
        // including zero or a negative wait.
        if (l <= 0 || l >= 86400000)
            debug("ScheduleManager.getMaxWait(): Weird watt.server.scheduler.maxWait value of "
                  + l / 1000 + " seconds.");
        return l;
    }

    /**
     * The number of worker threads the scheduler is allowed to use, computed
     * as the watt.server.scheduler.threadThrottle percentage of the maximum
     * worker thread pool size.
     *
     * @return the maximum number of threads available to the scheduler
     */
    public static int getThreadThrottle() {
        int throttle =
            Config.getIntProperty(75, "watt.server.scheduler.threadThrottle");

        int maxThreads = ThreadManager.getThreadPool().getMaxSize();
        // Integer arithmetic truncates before Math.round sees the value, so the result rounds
        // down: 75% of a 10-thread pool gives 750 / 100 = 7, not 8.
        return Math.round(maxThreads * throttle / 100);
    }

    /**
     * Test if scheduler has been paused.
     * @return TRUE if paused
     */
    public static boolean isPaused() {
        return gPaused;
    }

    /**
     * Place the scheduler on hold.
     */
    public static void pause() {
        gPaused = true;
    }

    /**
     * Tell a paused scheduler to resume checking for tasks to run.
     */
    public static void resume() {
        if (gPaused) {
            gPaused = false;
            // The permit releases the run loop blocked in pauseUntilResumed; it is given only when
            // a pause was in effect, so repeated resume calls do not pile up permits.
            gSem.release();
        }
    }

    private void pauseUntilResumed() {
        try {
            // Blocks the run loop until resume() clears the pause and releases a permit; a permit
            // left by an earlier resume is consumed and the wait goes on. An interrupt, such as
            // the one shutdown sends, also ends the wait.
            while (gPaused)
                gSem.acquire();
        } catch (InterruptedException ie) {
        }
        // Cleared here as well so that a wake-up by interrupt also leaves the scheduler unpaused.
        gPaused = false;
    }

    // --------------------------------------------------------------------

    public void run() {
        debug("ScheduleManager.run(): waiting for server startup");
        String currentThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(currentThreadName +
                                           " - Schedule Manager");
        // Tasks are not run until the server has finished starting, so services they call are
        // already loaded.
        Server.waitForStartup();
        debug("ScheduleManager.run(): server started, entering run loop");
        // gRunning is cleared by shutdown(), which then interrupts this thread so that a pending
        // wait ends and the loop can exit.
        while (gRunning) {
            if (gPaused) // Check if it is paused before running.
                pauseUntilResumed();
            // runNextTask returns how long to wait before the next check; zero or a negative value
            // loops straight back to look for more work without sleeping.
            long sleepTime = ScheduleDB.runNextTask();
            if (sleepTime > 0) {
                try {
                    // The wait is on gLock so that wakeup() can cut the sleep short when a task is
                    // added, updated or resumed, instead of the loop waiting out the full
                    // interval.
                    synchronized (gLock) {
                        gLock.wait(sleepTime);
                    }
                } catch (InterruptedException ignore) {
                }
            }
        }
        // Restores the pooled thread's name so the suffix does not stay on the thread after the
        // scheduler stops.
        Thread.currentThread().setName(currentThreadName);
    }

    /**
     * Fails with a NullPointerException if called before init() has created the singleton.
     */
    public static void wakeup() {
        synchronized (gSingleton.gLock) {
            // notify wakes the single run loop thread if it is waiting on gLock; if it is not
            // waiting, the signal is lost, and the loop picks up the change on its next pass.
            gSingleton.gLock.notify();
        }
    }

    // ----=========================================================------- //
    // Public interface to the scheduler                                     //
    // ----=========================================================------- //

    private Object gLock = new Object();

    // --------------------------------------------------------------------

    /**
     * Add a one time task with UUID assigned.
     * @param desc                  a description
     * @param svc                   the fully qualified service name
     * @param target                the node that will run the service
     * @param user                  the user that created the service
     * @param lateness              how late can we run it
     * @param latenessAction        what to do
     * @param time                  when to run it
     * @param inputs                the service's pipeline
     * @return taskID               the ID of the task.
     * @exception SQLException
     * @exception IOException
     * @exception ServiceException
     */
    public static String addOneTimeTask(String desc, String svc,
                                        String target, String user,
                                        long lateness, int latenessAction,
                                        long time, IData inputs,boolean pinnable,String[] pinnedNodes,boolean isInternalTask)
            throws SQLException, IOException, ServiceException {
    	String taskID = UUID.generateFormatted();
    	return ScheduleManager.addOneTimeTask(desc,svc,target,user,lateness,latenessAction,time,inputs,pinnable,pinnedNodes,isInternalTask,taskID);
    }
    
    
	/**
	 * Add a one time task that will be run in the future.
	 * @param desc a description
	 * @param svc the fully qualified service name
	 * @param target the node that will run the service
	 * @param user the user that created the service
	 * @param lateness how late can we run it
	 * @param latenessAction what to do
	 * @param time when to run it
	 * @param inputs the service's pipeline
	 * @param pinnable, if true, create allows the task to become pinned, 
	 * will only work if target is $any
	 * @return taskID the ID of the task.
	 * @exception SQLException
	 * @exception IOException
	 * @exception ServiceException
	 */
	public static String addOneTimeTask(String desc, String svc,
										String target, String user,
										long lateness, int latenessAction,
										long time, IData inputs,boolean pinnable,String[] pinnedNodes, boolean isInternalTask,String taskID)
			throws SQLException, IOException, ServiceException {
		// this lateness action is not accepted for one-time tasks
		if (latenessAction == 1)
			throw new ServiceException("Invalid Option");

		ScheduledTask task = new ScheduledTask(desc, svc, target, user,
				lateness, latenessAction);
		// A one-time task carries a single run time instead of a repeating schedule.
		task.setTime(new ScheduledTask.OneTime(time));
		task.setInputs(inputs);
		task.setUUID(taskID);
		task.setPinnable(pinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// Stored before wakeup so the run loop finds the new task when it rechecks.
		ScheduleDB.stickTheTaskInTheDB(task);
		wakeup();
		return taskID;
	}

	/**
	 * Move the task from the derby DB to the default JDBC pool.
	 * 
	 * @param move, if true, will remove the tasks from the Derby DB
	 * @throws SQLException
	 * @return int the number of migrated tasks that were moved to the JDBC pool.
	 */
	public static int migrateTasksToJDBC(boolean move) throws SQLException {
		Connection dConn = null;
		Connection jConn = null;
		int count = 0;
		try {
			dConn = ScheduleDB.getDerbyConnection(false);
			jConn = ScheduleDB.getConnection(false);
			List<ScheduledTask> userTasks = Arrays.asList(ScheduleDB.getTasks(dConn,false));
			List<ScheduledTask> internalTasks = Arrays.asList(ScheduleDB.getTasks(dConn,true));
			ArrayList<ScheduledTask> allTasks = new ArrayList<ScheduledTask>();
			allTasks.addAll(userTasks);
			allTasks.addAll(internalTasks);
			for (ScheduledTask task : allTasks) {
				String uuid = task.getUUID();

				// Gives the migrated copy a fresh UUID; the old one is kept in uuid so the Derby
				// row can still be deleted.
				task.setUUID();

				// reset the state of a task caught mid-run so it can run again
				if (task.getState() == ScheduledTask.STATE_RUNNING) {
					task.setState(ScheduledTask.STATE_READY);
				}
				// Each task is committed or rolled back on its own, so one failing task does not
				// undo the tasks already moved; count only includes successful ones.
				try {
					ScheduleDB.stickTheTaskInTheDB(task, jConn);
					// when moving, remove the original task from the Derby DB
					if (move) {
						PreparedStatement pstmt = dConn
								.prepareStatement("DELETE FROM IS_USER_TASKS WHERE UUID = ?");
						pstmt.setString(1, uuid);
						pstmt.execute();
						pstmt.close();
					}
					// The JDBC insert is committed before the Derby delete, so a failure between
					// the two leaves a duplicate rather than a lost task.
					jConn.commit();
					dConn.commit();
					count = count + 1;
				} catch (Exception ex) {
					// Any failure for one task is swallowed after the rollback, and the loop
					// continues with the next task.
					dConn.rollback();
					jConn.rollback();
				}
			}
		} catch (SQLException ex) {
			// On a connection-level error the JDBC connection is removed from the pool rather than
			// released, and it is nulled so the finally block does not release it again.
			ScheduleDB.removeConnection(jConn);
			jConn = null;
			if (dConn != null) {
				dConn.close();
			}
			JournalLogger.logError(11, 137, ex
					.getMessage());
			Server.logError(ex);
			throw ex;
		} finally {
			if (jConn != null) {
				ScheduleDB.releaseConnection(jConn);
			}
			if (dConn != null) {
				dConn.close();
			}
		}

		return count;
	}
    
	/**
	 * Add a repeating task with a UUID generated
	 * 
	 * @param desc a description
	 * @param svc the fully qualified service name
	 * @param target the node that will run the service
	 * @param user the user that created the service
	 * @param lateness how late can we run it
	 * @param latenessAction what to do
	 * @param interval how often run
	 * @param runFromEnd true to compute the next runtime based on this
	 * run's runtime, or false to try to run at start+ interval
	 * @param start the earliest run time
	 * @param end the latest run time, 0 for never
	 * @param inputs the service pipeline
	 * @param isInternalTask, true will make this an internal task
	 * @exception SQLException
	 * @exception IOException
	 * @exception ServiceException
	 */
	public static String addRepeatingTask(String desc, String svc,
			String target, String user, long lateness, int latenessAction,
			long interval, boolean runFromEnd, long start, long end,
			IData inputs, boolean pinnable, String[] pinnedNodes,
			boolean isInternalTask) throws SQLException, IOException,
			ServiceException {
		String uuid = UUID.generateFormatted();
		ScheduleManager.addRepeatingTask(desc, svc, target, user, lateness,
				latenessAction, interval, runFromEnd, start, end, inputs,
				pinnable, pinnedNodes, uuid, isInternalTask);
		return uuid;
	}

    /**
     * Add a repeating task. The grammar in the scheduler dialog is 
     * effectively:
     * 
     *   do this every n [sec|min|hour|day|week]
     *   starting [date] and ending [date, or never]
     *   with a task uuid already assinged.
     * 
     * @param desc a description
     * @param svc the fully qualified service name
     * @param target the node that will run the service
     * @param user the user that created the service
     * @param lateness how late can we run it
     * @param latenessAction what to do
     * @param interval how often run
     * @param runFromEnd true to compute the next runtime based on this
     * run's runtime, or false to try to run at start+ interval
     * @param start the earliest run time
     * @param end the latest run time, 0 for never
     * @param inputs the service pipeline
     * @param isInternalTask, true will make this an internal task
     * @exception SQLException
     * @exception IOException
     * @exception ServiceException
     */
	public static String addRepeatingTask(String desc, String svc,
			String target, String user, long lateness, int latenessAction,
			long interval, boolean runFromEnd, long start, long end,
			IData inputs, boolean pinnable, String[] pinnedNodes,
			String taskid, boolean isInternalTask) throws SQLException,
			IOException, ServiceException {
		ScheduledTask task = new ScheduledTask(desc, svc, target, user,
				lateness, latenessAction);
		task.setTime(new ScheduledTask.Simple(interval, runFromEnd, start, end));

		// If the next scheduled run time would be in the past,
		// update it to right now plus one interval.
		if (start + interval < System.currentTimeMillis()) {
			task.updateNextRun();
		}

		task.setInputs(inputs);
		// Returns the UUID the task actually keeps, which is what the caller receives.
		String uuid = task.setUUID(taskid);
		task.setPinnable(pinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		ScheduleDB.stickTheTaskInTheDB(task);
		wakeup();
		return uuid;
	}

	/**
	 * Add a task that uses a mask to determine when it should run. UUID will be
	 * generated.
	 * 
	 * @param desc a description of the task
	 * @param svc the fully qualified service name
	 * @param target the node that will run the service
	 * @param user the user that created the service
	 * @param lateness how late can we run it
	 * @param latenessAction what to do
	 * @param minuteMask 60 bit field (see Mask.java)
	 * @param hourMask 24 bit field (see Mask.java)
	 * @param dayOfMonthMask 31 bit field (1-31)
	 * @param dayOfWeekMask 7 bit field (Sunday => 1-7 Saturday)
	 * @param monthMask 12 bit field (January => 1-12 December)
	 * @param runFromEnd true to compute the next runtime based on this run's
	 * runtime, or false to try to run strictly on the schedule
	 * @param start the earliest run time
	 * @param end the latest run time or 0 for never
	 * @param inputs the service pipeline
	 * @param isInternalTask, true will make this an internal task
	 * @exception SQLException
	 * @exception IOException
	 * @exception ServiceException
	 */
	public static String addComplexTask(String desc, String svc,
			String target, String user, long lateness, int latenessAction,
			long minuteMask, int hourMask, int dayOfMonthMask,
			int dayOfWeekMask, int monthMask, boolean runFromEnd, long start,
			long end, IData inputs, boolean pinnable, String[] pinnedNodes,
			boolean isInternalTask) throws SQLException, IOException,
			ServiceException {
		String taskID = UUID.generateFormatted();
		return ScheduleManager.addComplexTask(desc, svc, target, user,
				lateness, latenessAction, minuteMask, hourMask,
				dayOfMonthMask, dayOfWeekMask, monthMask, runFromEnd, start,
				end, inputs, pinnable, pinnedNodes, isInternalTask, taskID);
	}
	
	
	/**
	 * Add a task that uses a mask to determine when it should run.
	 * @param desc a description of the task
	 * @param svc the fully qualified service name
	 * @param target the node that will run the service
	 * @param user the user that created the service
	 * @param lateness how late can we run it
	 * @param latenessAction what to do
	 * @param minuteMask 60 bit field (see Mask.java)
	 * @param hourMask 24 bit field (see Mask.java)
	 * @param dayOfMonthMask 31 bit field (1-31)
	 * @param dayOfWeekMask 7 bit field (Sunday => 1-7 Saturday)
	 * @param monthMask 12 bit field (January => 1-12 December)
	 * @param runFromEnd true to compute the next runtime based on this
	 * run's runtime, or false to try to run strictly on the schedule
	 * @param start the earliest run time
	 * @param end the latest run time or 0 for never
	 * @param inputs the service pipeline
	 * @param isInternalTask, true will make this an internal task
	 * @exception SQLException
	 * @exception IOException
	 * @exception ServiceException
	 */
    public static String addComplexTask(String desc, String svc,
                                        String target, String user,
                                        long lateness, int latenessAction,
                                        long minuteMask, int hourMask,
                                        int dayOfMonthMask, int dayOfWeekMask,
                                        int monthMask, boolean runFromEnd,
                                        long start, long end, IData inputs,
                                        boolean pinnable,
                                        String [] pinnedNodes,
                                        boolean isInternalTask,
                                        String taskID)
            throws SQLException, IOException, ServiceException {
        ScheduledTask task = new ScheduledTask(desc, svc, target, user,
                                               lateness, latenessAction);
        task.setTime(new ScheduledTask.Mask(minuteMask, hourMask,
                                            dayOfMonthMask, dayOfWeekMask,
                                            monthMask, runFromEnd, start, end));
        task.setInputs(inputs);
        task.setUUID(taskID);
        task.setPinnable(pinnable);
        task.setPinnedNodes(pinnedNodes);
        task.setInternalTask(isInternalTask);

        ScheduleDB.stickTheTaskInTheDB(task);
        wakeup();
        return taskID;
    }

	/**
	 * Update a one-time task. Target, time, inputs, and pinnedNodes, isInternalTask must be
	 * specified again (they will not be reloaded from the database).
	 * @throws IOException
	 * @throws ServiceException
	 * @throws SQLException
	 */
    public static void updateOneTimeTask(String uuid, String desc,
                                         String svc, String target,
                                         String user, long lateness,
                                         int latenessAction, long time,
                                         IData inputs, boolean pinnable,
                                         String[] pinnedNodes,
                                         boolean isInternalTask)
            throws SQLException, IOException, ServiceException {
        // this lateness action is not accepted for one-time tasks
        if (latenessAction == 1)
            throw new ServiceException("Invalid Option");

        // getTask may return null for an unknown uuid, and the following calls would then throw a
        // NullPointerException.
        ScheduledTask task = getTask(uuid);
        task.update(desc, svc, target, user, lateness, latenessAction);
        task.setInputs(inputs);
        task.setTime(new ScheduledTask.OneTime(time));
        task.setPinnable(pinnable);
        task.setPinnedNodes(pinnedNodes);
        task.setInternalTask(isInternalTask);

        ScheduleDB.updateTheTaskInTheDB(task);
        wakeup();
    }


    /**
     * Update a repeating task. Target, time, inputs, and pinnedNodes, isInternalTask  must be
     * specified again (they will not be reloaded from the database).
     * 
     * For other details, see addRepeatingTask().
     *
     * @throws IOException
     * @throws ServiceException
     * @throws SQLException
     */
    public static void updateRepeatingTask(String uuid, String desc,
                                           String svc, String target,
                                           String user, long lateness,
                                           int latenessAction, long interval,
                                           boolean runFromEnd, long start,
                                           long end,IData inputs,
                                           boolean pinnable,String [] pinnedNodes,
                                           boolean isInternalTask)
            throws SQLException, IOException,
                   ServiceException {
        ScheduledTask task = getTask(uuid);
        task.update(desc, svc, target, user, lateness, latenessAction);
        task.setTime(new ScheduledTask.Simple(interval, runFromEnd,
                                              start, end));
        // Unlike add, update always recomputes the next run from the new schedule.
        task.updateNextRun();
        task.setInputs(inputs);
        task.setPinnable(pinnable);
        task.setPinnedNodes(pinnedNodes);
        task.setInternalTask(isInternalTask);

        ScheduleDB.updateTheTaskInTheDB(task);
        wakeup();
    }

	/**
	 * Update a complex task.  Target, time, inputs and pinnedNodes, isInternalTask must be
	 * specified again (they will not be reloaded from the database).
	 *
	 * For other details, see addComplexTask().
	 *
	 * @throws IOException
	 * @throws ServiceException
	 * @throws SQLException
	 */
    public static void updateComplexTask(String uuid, String desc,
                                         String svc, String target,
                                         String user, long lateness,
                                         int latenessAction, long minuteMask,
                                         int hourMask, int dayOfMonthMask,
                                         int dayOfWeekMask, int monthMask,
                                         boolean runFromEnd, long start,
                                         long end, IData inputs,
                                         boolean pinnable,
                                         String [] pinnedNodes, boolean isInternalTask)
            throws SQLException, IOException,
                   ServiceException {
        ScheduledTask task = getTask(uuid);
        task.update(desc, svc, target, user, lateness, latenessAction);
        task.setTime(new ScheduledTask.Mask(minuteMask, hourMask,
                                            dayOfMonthMask, dayOfWeekMask,
                                            monthMask, runFromEnd, start, end));
        task.setInputs(inputs);
        task.setPinnable(pinnable);
        task.setPinnedNodes(pinnedNodes);
        task.setInternalTask(isInternalTask);

        ScheduleDB.updateTheTaskInTheDB(task);
        wakeup();
    }

    /**
     * Cancel a task
     */
    public static boolean cancelTask(String uuid) throws SQLException {
        ScheduledTask task = getTask(uuid);
        // Deleted tasks and unknown uuids are reported as not cancelled, without touching the
        // database.
        if (task == null || task.getState() == ScheduledTask.STATE_DELETED)
            return false;
        return ScheduleDB.deleteTaskFromDb(uuid);
    }

    /**
	 * @param uuid the uuid of the task to be suspended
	 * @return boolean, true if successfully suspended the task
	 */
    public static boolean suspendTask(String uuid) throws SQLException {
        ScheduledTask task = getTask(uuid);
        // Returns false for tasks already suspended or deleted; the task is suspended by setting
        // its status in the database.
        if ((task.getState() == ScheduledTask.STATE_SUSPENDED) || (task.getState() == ScheduledTask.STATE_DELETED))
            return false;
        ScheduleDB.setTaskStatusInDB(uuid, ScheduledTask.STATE_SUSPENDED);
        return true;
    }
    
	/**
	 * Will append nodes to nodes already pinned to a task.
	 *
	 * @param uuid the task uuid
	 * @param nodes the node name string array
	 * @return boolean, true if successfully transformed task into a pinnable
	 *         version
	 * @throws SQLException
	 */
    public static boolean pinTaskOnNodes(String uuid, String[] nodes)
            throws SQLException {
        ScheduledTask task = getTask(uuid);
        boolean result = false;
        // Only tasks with target $any can be pinned; for any other target nothing changes and
        // false is returned.
        if (task.getTarget().equals("$any")) {
            String[] pinnedNodes = task.getPinnedNodes();
            // The set merges the existing and new nodes and drops duplicates; the order of the
            // stored array is not kept.
            Set<String> newPinnedNodes = new HashSet<String>();
            if (pinnedNodes != null)
                for (String pinnedNode : pinnedNodes)
                    newPinnedNodes.add(pinnedNode);
            if (nodes != null)
                for (String node : nodes)
                    newPinnedNodes.add(node);
            int size = newPinnedNodes.size();
            // An empty result is stored as null rather than as an empty array.
            String[] newPinnedNodesArr = (size == 0) ? null :
                                         newPinnedNodes.toArray(new String[size]);
            result =
 ScheduleDB.pinTaskOnNodes(uuid, newPinnedNodesArr);
        }
        return result;
    }

	/**
	 * Method to remove nodes pinned to a given task in the scheduler
	 *
	 * @param uuid string
	 * @param nodes string[]
	 * @throws SQLException
	 * @return boolean true, if the array has 1 or more nodes are successfully
	 *         removed pinned on a given task
	 */
    public static boolean removePinnedNodeAgainstTask(String uuid,
                                                      String[] nodes)
            throws SQLException {
        ScheduledTask task = getTask(uuid);
        boolean result = false;
        if (task.getTarget().equals("$any")) {
            // Reads the task a second time, and the pinned nodes come from this copy.
            ScheduledTask stask = getTask(uuid);
            String[] pinnedNodes = stask.getPinnedNodes();
            // A null nodes array leaves the pins unchanged and returns false; if the task has no
            // pinned nodes, the method also returns false.
            boolean removalNeeded = true;
            if (pinnedNodes != null) {
                Set<String> newPinnedNodes = new HashSet<String>();
                for (String pinnedNode : pinnedNodes)
                    if (nodes != null) {
                        // check if its to be removed and its not, add it
                        // to new
                        boolean found = false;
                        for (String node : nodes)
                            if (pinnedNode.equals(node)) {
                                found = true;
                                break;
                            }
                        if (!found)
                            newPinnedNodes.add(pinnedNode);
                    } else
                        removalNeeded = false;
                if (removalNeeded) {
                    int lstSize = newPinnedNodes.size();
                    // Removing every pinned node stores null, which leaves the task unpinned.
                    String[] finalPinnedNodes = (lstSize == 0) ? null :
                                                newPinnedNodes.toArray(new String[lstSize]);
                    result =
                            ScheduleDB.pinTaskOnNodes(uuid, finalPinnedNodes);
                }
            }
        }
        return result;
    }

	/**
	 * Method to convert a pinned task to a non pinned task. This will remove
	 * all nodes which are pinned to the given task.
	 *
	 * @param uuid
	 * @throws SQLException
	 * @throws ServiceException
	 * @return boolean
	 */
    public static boolean convertPinnedTaskIntoNonPinned(String uuid) throws SQLException, ServiceException {
        boolean result =
            ScheduleDB.unpinTask(uuid);
        return result;
    }
    /**
     * Resume a task.
     */
    public static boolean resumeTask(String uuid) throws SQLException,
                                                         IOException,
                                                         ServiceException {
        ScheduledTask task = getTask(uuid);
        // Returns false for a task already ready; any other state is recomputed and set back to
        // ready.
        if (task.getState() == ScheduledTask.STATE_READY)
            return false;
        // The next run is recomputed before the state is reset, so a resumed task does not fire
        // for times missed while it was suspended.
        task.updateNextRun();
        task.setState(ScheduledTask.STATE_READY);
        ScheduleDB.updateTheTaskInTheDB(task);
        wakeup();
        return true;
    }

    // --------------------------------------------------------------------
    public static String[] getTaskIDs(boolean running, boolean internalTasksOnly) 
    throws SQLException {
        return ScheduleDB.getTaskIDs(running,internalTasksOnly);
    }

    /**
     * Methods to get task information from the DB.
     */
    public static ScheduledTask[] getTasks(boolean internalTasksOnly) 
    throws SQLException {
        return ScheduleDB.getTasks(internalTasksOnly);
    }

    /**
     * Methods to get task information from the DB.
     */
    public static ScheduledTask getTask(String uuid)
            throws SQLException {
        return ScheduleDB.getTaskFromDB(uuid);
    }

    // --------------------------------------------------------------------

    /**
     * For debugging only
     */
    public static void debug(String s) {
        JournalLogger.log(0,
                          137,
                          10,
                          s);
    }

    /**
     * Log a throwable to the journal debug log.
     * @param t a Throwable to log.
     */
    public static void debug(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        t.printStackTrace(wr);
        debug(sw.toString());
    }

     /**
     * Check if the debuglog is enabled for the scheduler.
     * This is used to optimize calls to debug().
     * @return <code>true</code> if the scheduler debug log is enabled.
     */
    public static boolean debugEnabled() {
        return JournalLogger.isLogEnabled(137, 10);
    }
    
    // -------------------------------------------------------------------
    // Cluster related api 
    // -------------------------------------------------------------------
    
    
    public static String getNodeName() throws UnknownHostException,CMException{
    	return ClusterManager.getLogicalServerName();
    }
}
