/*
 * Keeps one schedule of simple and complex tasks shared by all servers of a cluster by storing the
 * inherited Cron task lists as encoded bytes in a common repository directory. Each operation
 * reads a queue, decodes it into tasks or extTasks, lets the Cron superclass act on that list,
 * encodes it, writes it back and commits. From the read until the write, a per-thread marker in
 * hash is set, so nested calls on the same thread work on the decoded list instead of reading the
 * repository again. The SYNC and SYNCCOMPLEX entries hold a pool-usage count that servers compare
 * to decide which one dispatches next. The constructor and run() meet at a two-party barrier, so
 * the scheduler thread starts only after the repository entries are prepared.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Cron;
import com.wm.util.CronJob;
import com.wm.util.CronJobExt;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.Barrier;
import com.wm.util.sync.Mutex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ClusterCron class extends Cron to provide
 * task scheduling in a clustered server environment. The
 * class maintains a single simple and complex task queue across
 * multiple servers of the cluster.
 *
 */
public class ClusterCron extends Cron {
	final int ERROR_PAUSE_MS = 10000;
	final int SCHDLR0001 = 0x1;
	final int SCHDLR0002 = 0x2;
	final int SCHDLR0003 = 0x3;
	final int SCHDLR0004 = 0x4;
	final int SCHDLR0005 = 0x5;
	final int SCHDLR0006 = 0x6;
	final int SCHDLR0007 = 0x7;
	final int SCHDLR0008 = 0x8;
	final int SCHDLR0009 = 0x9;
	final int SCHDLR0010 = 0xa;
	final int SCHDLR0011 = 0xb;
	final int SCHDLR0012 = 0xc;
	final int SCHDLR0013 = 0xd;
	final int SCHDLR0014 = 0xe;
	final int SCHDLR0015 = 0xf;
	final int SCHDLR0016 = 0x10;
	final int SCHDLR0017 = 0x11;
	/**
	 * Keys in the scheduler directory: SIMPLE and COMPLEX hold encoded task vectors, SYNC and
	 * SYNCCOMPLEX hold a pool-usage count, and TASKS is the single key inside each encoded IData.
	 */
	static final String SIMPLE = "SIMPLE";
	static final String COMPLEX = "COMPLEX";
	static final String WMSCHD = "WMSCHD";
	static final String TASKS = "TASKS";
	static final String SYNC = "SYNC";
	static final String SYNCCOMPLEX = "SYNCCOMPLEX";
	/**
	 * Boolean.getBoolean is true only when the system property is the string "true"; it turns on
	 * the System.out tracing throughout.
	 */
	static final boolean log = Boolean.getBoolean("watt.server.clusterCron.debug");
	/**
	 * Matches the 7000 ms sleep in scanComplexQ when another server reports a lower pool usage.
	 */
	static final int SCAN_COMPLEX_Q_PAUSE = 7000;
	/**
	 * Session and directory used by callers' threads and by ResetNextRun; repository reads are
	 * serialized by locking repoSession.
	 */
	IRepository repoSession;
	IRepoDirectory root;
	IRepoDirectory jobs;
	/**
	 * A second session and directory, opened in run(), used only by the scheduler thread in
	 * nextJob and its dispatch loop.
	 */
	IRepository jobsForThisThreadSession;
	IRepoDirectory jobsForThisThread;
	/**
	 * Monitors for the complex and simple queues; they guard the marker entries in hash and the
	 * write of each queue.
	 */
	Object complexSync;
	Object simpleSync;
	/**
	 * Marker keys are the current thread's hashCode followed by the queue name, for example
	 * "12345SIMPLE"; getJobsQueue adds one and putJobsQueue removes it.
	 */
	Hashtable hash;
	/**
	 * Lets one scanComplexQ pass run at a time; attempt waits at most 1000 ms before that call
	 * gives up.
	 */
	Mutex exitedScanComplexQ;
	static Barrier m_barrier;
	/**
	 * Milliseconds nextJob sleeps when the simple queue is empty; taken from
	 * watt.server.cron.jobWait, default 30000.
	 */
	int gWaitForJob;
	final int DISABLED = 2;
	final int ENABLED = 1;
	final int UNINITIALIZED = 0;
	/**
	 * Holds UNINITIALIZED, ENABLED or DISABLED; isEnabled and isDisabled compare against 1 and 2.
	 */
	int gState;
	int gBackOff;
	/**
	 * Set after another server changed the job this thread was waiting for; it makes the next wait
	 * 500 ms shorter so this server checks earlier.
	 */
	boolean hasPriority;

	static {
		// Two parties: initStore on the constructing thread and run() on the scheduler thread (or
		// restart on the caller's thread).
		m_barrier = new Barrier(2);
	}

	/**
	 * Creates a Cron instance with default settings.
	 */
	public ClusterCron() {
		this(2, 5, "webM IS Cluster Cron Daemon");
	}

	/**
	 * Creates a Cron instance with the specified pool size.
	 *
	 * @param minThread Minimum number of available pool threads.
	 * @param maxThread Maximum number of pool threads.
	 */
	public ClusterCron(int minThread, int maxThread) {
		this(minThread, maxThread, "webM IS Cluster Cron Daemon");
	}

	/**
	 * Creates a Cron instance with the specified pool size
	 *
	 * @param minThread Minimum number of available pool threads.
	 * @param maxThread Maximum number of pool threads.
	 * @param name The name for the Cron.
	 */
	public ClusterCron(int minThread, int maxThread, String name) {
		// initStore must run after the superclass constructor because it serializes the inherited
		// tasks and extTasks lists.
		super(minThread, maxThread, name);
		gBackOff = 10000;
		hasPriority = false;
		initStore();
		hasPriority = false;
	}

	/**
	 * Prepares the repository: fixes the complex scan interval at 25000 ms, reads the wait
	 * properties, opens a session, and creates the directory and the four entries if absent. Any
	 * exception, including a non-numeric property, leaves jobs null and gState disabled.
	 */
	private void initStore() {
		super.scanComplexQInterval = 25000L;
		try {
			exitedScanComplexQ = new Mutex();
			complexSync = new Object();
			simpleSync = new Object();
			hash = new Hashtable(10);
			gWaitForJob = Integer.parseInt(System.getProperty("watt.server.cron.jobWait", "30000"));
			gBackOff = Integer.parseInt(System.getProperty("watt.server.cron.backoff", "2000"));
			repoSession = RepositoryManager.getCurrent().getDefaultRepoLogon();
			root = repoSession.getRootDirectory();
			// The directory is looked up or created as one slash-separated path under the
			// repository root.
			if (root.containsKey("SYSTEM/SERVER/WMSCHD")) {
				jobs = root.getDirectory("SYSTEM/SERVER/WMSCHD");
			} else {
				jobs = root.createDirectories("SYSTEM/SERVER/WMSCHD");
			}
			if (!jobs.containsKey("COMPLEX")) {
				Values val = new Values();
				// Seeds the entry with the current in-memory complex list encoded under the
				// COMPLEX key.
				serializedTasks(val, "COMPLEX");
				jobs.insert("COMPLEX", val);
			}
			if (!jobs.containsKey("SIMPLE")) {
				Values val = new Values();
				serializedTasks(val, "SIMPLE");
				jobs.insert("SIMPLE", val);
			}
			if (!jobs.containsKey("SYNC")) {
				Values val = new Values();
				// A starting count of zero; hasLeastPendingJobs then answers true for any server
				// whose own count is zero.
				Integer pending = Integer.valueOf(0);
				val.put("SYNC", pending);
				jobs.insert("SYNC", val);
			}
			if (!jobs.containsKey("SYNCCOMPLEX")) {
				Values val = new Values();
				Integer pending = Integer.valueOf(0);
				val.put("SYNCCOMPLEX", pending);
				jobs.insert("SYNCCOMPLEX", val);
			}
			gState = 1;
		} catch (Exception e) {
			jobs = null;
			jobsForThisThread = null;
			gState = 2;
		}
		// Reached on success and on failure alike, so run() is always released and can check
		// gState, which is already final here.
		m_barrier.barrierWait();
	}

	private Values getJobsQueue(String which)
			throws RepositoryConnFailedException, RepositoryException, Exception {
		return getJobsQueue(repoSession, jobs, which);
	}

	/**
	 * Reads one queue under the session lock and commits. A RepositoryException from get is
	 * swallowed, leaving val null, and an absent or null entry becomes a plain Exception that the
	 * callers' Throwable branch handles. Only after a successful read is the marker set, so a
	 * failed read leaves nothing to release.
	 */
	private Values getJobsQueue(IRepository repoSession, IRepoDirectory rh, String which)
			throws RepositoryConnFailedException, RepositoryException, Exception {
		Values val = null;
		boolean isSimple = false;
		Object sync;
		if (which.equalsIgnoreCase("COMPLEX")) {
			sync = complexSync;
		} else {
			sync = simpleSync;
			isSimple = true;
		}
		synchronized (repoSession) {
			try {
				val = (Values) rh.get(which);
			} catch (RepositoryException re) {
			}
			// Committing even after a failed get ends the read transaction before the lock is
			// released.
			repoSession.commit();
		}
		if (val == null) {
			throw new Exception("Retrieval of job queue returned null");
		}
		// The marker is written under the queue's monitor because isQAlreadyLocked and
		// putJobsQueue read and remove it under the same monitor.
		synchronized (sync) {
			if (isSimple) {
				hash.put((new StringBuilder()).append(Thread.currentThread().hashCode()).append("SIMPLE").toString(),
						"SIMPLE");
			} else {
				hash.put((new StringBuilder()).append(Thread.currentThread().hashCode()).append("COMPLEX").toString(),
						"COMPLEX");
			}
		}
		return val;
	}

	private void putJobsQueue(String which, Values val)
			throws RepositoryConnFailedException, RepositoryException {
		putJobsQueue(repoSession, jobs, which, val);
	}

	/**
	 * Writes the queue by update, falling back to insert when the entry is missing, then commits.
	 * The finally block removes this thread's marker and nulls the inherited list even if the
	 * write fails, so the hold is released and the next operation must decode the queue again.
	 */
	private void putJobsQueue(IRepository repoSession, IRepoDirectory rh, String which, Values val)
			throws RepositoryConnFailedException, RepositoryException {
		boolean isSimple = false;
		Object sync;
		if (which.equalsIgnoreCase("COMPLEX")) {
			sync = complexSync;
		} else {
			sync = simpleSync;
			isSimple = true;
		}
		synchronized (sync) {
			try {
				try {
					rh.update(which, val);
				} catch (RepositoryNoEntryException e) {
					rh.insert(which, val);
				}
				repoSession.commit();
			} finally {
				if (isSimple) {
					hash.remove((new StringBuilder()).append(Thread.currentThread().hashCode()).append("SIMPLE")
							.toString());
					// Nulling the list means stale data cannot outlive the write; nextJob and
					// deSerializedTasks rely on reading it back from the repository.
					tasks = null;
				} else {
					hash.remove((new StringBuilder()).append(Thread.currentThread().hashCode()).append("COMPLEX")
							.toString());
					extTasks = null;
				}
			}
		}
	}

	/**
	 * Rebuilds a decoded vector of Values records into CronJob objects bound to this Cron or into
	 * CronJobExt objects; entries that are not Values are dropped. When nothing was converted, for
	 * an empty vector or one already holding job objects, the original vector is returned
	 * unchanged.
	 */
	@SuppressWarnings("rawtypes")
	private Vector convertJobs(Vector v, String which) throws Exception {
		Vector newVec = new Vector(10);
		boolean isSimple = which.equalsIgnoreCase("SIMPLE");
		for (int i = 0; i < v.size(); i++) {
			Object obj = v.elementAt(i);
			if (obj instanceof Values) {
				if (isSimple) {
					CronJob c = CronJob.create(this, (Values) obj);
					newVec.addElement(c);
				} else {
					CronJobExt ce = CronJobExt.createExt((Values) obj);
					newVec.addElement(ce);
				}
			}
		}

		if (newVec.isEmpty()) {
			return v;
		} else {
			return newVec;
		}
	}

	/**
	 * True when the current thread is between getJobsQueue and putJobsQueue for that queue, so a
	 * nested call works on the already decoded list; reading again would replace the list and lose
	 * the pending changes.
	 */
	private boolean isQAlreadyLocked(String which) {
		if (which.equalsIgnoreCase("COMPLEX")) {
			synchronized (complexSync) {
				boolean containsKey = hash
						.containsKey((new StringBuilder()).append(Thread.currentThread().hashCode()).append("COMPLEX")
								.toString());
				return containsKey;
			}
		} else {
			synchronized (simpleSync) {
				boolean containsKey = hash
						.containsKey((new StringBuilder()).append(Thread.currentThread().hashCode()).append("SIMPLE")
								.toString());
				return containsKey;
			}
		}
	}

	/**
	 * Dispatches at most one runnable, due job per call. Expired jobs seen before the stop are
	 * removed from a copy, which then becomes extTasks. Example: [A expired, B due, C due] removes
	 * A, dispatches B, stops, and leaves C for the next pass.
	 */
	@SuppressWarnings("rawtypes")
	boolean scanComplexQByOne() {
		long now = System.currentTimeMillis();
		Vector tlist = (Vector) extTasks.clone();
		boolean dispatchedJob = false;
		Enumeration e = extTasks.elements();
		while (e.hasMoreElements()) {
			CronJobExt job = (CronJobExt) e.nextElement();
			if (job.isRunnable() && job.shouldRun(now)) {
				dispatchedJob = true;
				dispatch(job);
			}
			if (job.isExpired()) {
				tlist.removeElement(job);
			}
			if (dispatchedJob) {
				break;
			}
		}
		extTasks = tlist;
		return dispatchedJob;
	}

	/**
	 * Runs repeated single-dispatch passes over the shared complex queue while this server reports
	 * the lowest pool usage. The loop ends when a pass dispatches nothing or after three
	 * consecutive 7000 ms waits, about 21 s, spent behind a less busy server. A connection failure
	 * resets both counters and starts again; the mutex is unlocked on every path that acquired it.
	 */
	public void scanComplexQ() {
		if (isEnabled()) {
			if (useComplexQ) {
				if (exitedScanComplexQ.attempt(1000L)) {
					// This thread already holds the decoded complex list, so the superclass scan
					// works on it directly.
					if (isQAlreadyLocked("COMPLEX")) {
						super.scanComplexQ();
						exitedScanComplexQ.unlock();
					} else {
						boolean dispatchedJob = true;
						int numTriesNotLeastPendingJobs = 0;
						for (;;) {
							try {
								for (; dispatchedJob && numTriesNotLeastPendingJobs < 3;) {
									if (hasLeastPendingJobs("SYNCCOMPLEX")) {
										numTriesNotLeastPendingJobs = 0;
										Values val = getJobsQueue("COMPLEX");
										deSerializedTasks(val, "COMPLEX");
										dispatchedJob = scanComplexQByOne();
										// The list must be encoded into val before putJobsQueue,
										// which nulls extTasks.
										serializedTasks(val, "COMPLEX");
										putJobsQueue("COMPLEX", val);
										// Publishes this server's pool usage after the pass so
										// other servers compare against the new count.
										updateMinimumPending("SYNCCOMPLEX");
									} else {
										numTriesNotLeastPendingJobs++;
										Thread.currentThread();
										Thread.sleep(7000L);
									}
								}

							} catch (RepositoryConnFailedException rcfe) {
								JournalLogger.log(9998, 69, rcfe);
								dispatchedJob = true;
								numTriesNotLeastPendingJobs = 0;
								continue;
							} catch (RepositoryException re) {
								disableScheduler();
								JournalLogger.log(9998, 69, re);
							} catch (Throwable t) {
								try {
									// Passing null here serves to release this thread's marker
									// after a decode or dispatch failure.
									putJobsQueue("COMPLEX", null);
									updateMinimumPending("SYNCCOMPLEX");
								} catch (Exception e) {
									disableScheduler();
									JournalLogger.log(9998, 69, e);
								}
							}
							break;
						}
						exitedScanComplexQ.unlock();
						return;
					}
				}
			}
		}
	}

	/**
	 * Cancelled jobs are ignored and complex jobs go to the complex queue. A simple job is dropped
	 * only when its next run is already past and its repeat type is -1; for example, a job due
	 * 1000 ms ago with that type is not queued.
	 */
	public void scheduleTask(CronJob job) {
		if (!job.isCancelled()) {
			if (job instanceof CronJobExt) {
				scheduleComplexTask((CronJobExt) job);
				return;
			}
			long next = job.getNextRun();
			long now = System.currentTimeMillis();
			int rt = job.getRepeatType();
			if (next >= now || rt != -1) {
				addToSimpleTaskList(job);
			}
		}
	}

	public void updateTask(CronJob job) {
		if (job instanceof CronJobExt) {
			updateTask((CronJobExt) job);
		} else {
			interruptAndReschedule(job);
		}
	}

	/**
	 * execState is read before cancelTask and set again before scheduling, so the job keeps that
	 * value across the cancel and re-add.
	 */
	public void updateTask(CronJobExt job) {
		String state = (String) job.getValue("execState");
		cancelTask(job);
		job.setValue("execState", state);
		scheduleTask(job);
	}

	/**
	 * Does nothing when the complex queue is off. Otherwise it either adds to the list this thread
	 * already holds or performs the full read, add, encode and write cycle, retrying from the read
	 * on connection failures.
	 */
	protected void scheduleComplexTask(CronJobExt job) {
		if (!useComplexQ) {
			return;
		}
		if (isQAlreadyLocked("COMPLEX")) {
			super.scheduleComplexTask(job);
			JournalLogger.logInfo(14, 69, job.toString());
		} else {
			for (;;) {
				try {
					Values val = getJobsQueue("COMPLEX");
					deSerializedTasks(val, "COMPLEX");
					super.scheduleComplexTask(job);
					serializedTasks(val, "COMPLEX");
					putJobsQueue("COMPLEX", val);
					JournalLogger.logInfo(14, 69, job.toString());
				} catch (RepositoryConnFailedException rcfe) {
					JournalLogger.log(9998, 69, rcfe);
					continue;
				} catch (RepositoryException re) {
					disableScheduler();
					JournalLogger.log(9998, 69, re);
				} catch (Throwable t) {
					try {
						putJobsQueue("COMPLEX", null);
					} catch (Exception e) {
						disableScheduler();
						JournalLogger.log(9998, 69, e);
					}
				}
				break;
			}
		}
	}

	/**
	 * Same read, modify and write cycle for the simple queue; when the marker is held, the job is
	 * added to the in-memory list only and a failure is just logged.
	 */
	protected void addToSimpleTaskList(CronJob job) {
		if (isQAlreadyLocked("SIMPLE")) {
			try {
				super.addToSimpleTaskList(job);
			} catch (Exception e) {
				JournalLogger.log(9998, 69, e);
			}
		} else {
			for (;;) {
				try {
					Values val = getJobsQueue("SIMPLE");
					deSerializedTasks(val, "SIMPLE");
					super.addToSimpleTaskList(job);
					serializedTasks(val, "SIMPLE");
					putJobsQueue("SIMPLE", val);
					JournalLogger.logInfo(1, 69, job.toString());
				} catch (RepositoryConnFailedException rcfe) {
					JournalLogger.log(9998, 69, rcfe);
					continue;
				} catch (RepositoryException re) {
					disableScheduler();
					JournalLogger.log(9998, 69, re);
				} catch (Throwable t) {
					try {
						putJobsQueue("SIMPLE", null);
					} catch (Exception e) {
						disableScheduler();
						JournalLogger.log(9998, 69, e);
					}
				}
				break;
			}
		}
	}

	/**
	 * Only the simple marker decides the path. Each queue is encoded just before its own write,
	 * and writing the simple queue nulls only tasks, so extTasks is still intact when it is
	 * encoded.
	 */
	public void cancelAll() {
		if (isQAlreadyLocked("SIMPLE")) {
			super.cancelAll();
		} else {
			for (;;) {
				try {
					Values vals = getJobsQueue("SIMPLE");
					deSerializedTasks(vals, "SIMPLE");
					Values valc = getJobsQueue("COMPLEX");
					deSerializedTasks(valc, "COMPLEX");
					super.cancelAll();
					serializedTasks(vals, "SIMPLE");
					putJobsQueue("SIMPLE", vals);
					serializedTasks(valc, "COMPLEX");
					putJobsQueue("COMPLEX", valc);
				} catch (RepositoryConnFailedException rcfe) {
					JournalLogger.log(9998, 69, rcfe);
					continue;
				} catch (RepositoryException re) {
					disableScheduler();
					JournalLogger.log(9998, 69, re);
				} catch (Throwable t) {
					try {
						putJobsQueue("SIMPLE", null);
						putJobsQueue("COMPLEX", null);
					} catch (Exception e) {
						disableScheduler();
						JournalLogger.log(9998, 69, e);
					}
				}
				break;
			}
		}
	}

	/**
	 * The job's type picks the queue to lock and rewrite; CronJobExt jobs go to the complex queue.
	 */
	public void cancelTask(CronJob job) {
		String key;
		boolean isComplex;
		if (job instanceof CronJobExt) {
			key = "COMPLEX";
			isComplex = true;
		} else {
			key = "SIMPLE";
			isComplex = false;
		}
		if (isQAlreadyLocked(key)) {
			super.cancelTask(job);
			JournalLogger.logInfo(2, 69, job.toString());
		} else {
			for (;;) {
				try {
					Values vals = getJobsQueue(key);
					deSerializedTasks(vals, key);
					super.cancelTask(job);
					serializedTasks(vals, key);
					putJobsQueue(key, vals);
					JournalLogger.logInfo(2, 69, job.toString());
				} catch (RepositoryConnFailedException rcfe) {
					JournalLogger.log(9998, 69, rcfe);
					continue;
				} catch (RepositoryException re) {
					disableScheduler();
					JournalLogger.log(9998, 69, re);
				} catch (Throwable t) {
					try {
						putJobsQueue(key, null);
					} catch (Exception e) {
						disableScheduler();
						JournalLogger.log(9998, 69, e);
					}
				}
				break;
			}
		}
	}

	/**
	 * Does nothing on the scheduler thread itself. Otherwise it moves the job to a fresh position
	 * by removing it and adding it through addToSimpleTaskList, which sees the marker from
	 * interruptAndReschedule and changes only the in-memory list. A job not in the list is left
	 * out.
	 */
	@SuppressWarnings("rawtypes")
	public void interruptAndRescheduleForCluster(CronJob job) {
		if (Thread.currentThread() == this.current) {
			return;
		}
		if (job != null) {
			synchronized (tasks) {
				if (tasks.removeElement(job)) {
					addToSimpleTaskList(job);
				}
			}
		}
	}

	/**
	 * Complex jobs are rescheduled through updateTask; simple jobs are re-queued inside one read
	 * and write cycle unless the marker is already held.
	 */
	public void interruptAndReschedule(CronJob job) {
		if (job instanceof CronJobExt) {
			updateTask((CronJobExt) job);
		} else {
			if (Thread.currentThread() == this.current) {
				return;
			}
			if (isQAlreadyLocked("SIMPLE")) {
				interruptAndRescheduleForCluster(job);
				if (job != null) {
					JournalLogger.logDebugPlus(5, 7, 69, job.toString());
				} else {
					JournalLogger.logDebugPlus(5, 15, 69);
				}
			} else {
				for (;;) {
					try {
						Values val = getJobsQueue("SIMPLE");
						deSerializedTasks(val, "SIMPLE");
						interruptAndRescheduleForCluster(job);
						serializedTasks(val, "SIMPLE");
						putJobsQueue("SIMPLE", val);
						if (job != null) {
							JournalLogger.logDebugPlus(5, 7, 69, job.toString());
						} else {
							JournalLogger.log(15, 69);
						}
					} catch (RepositoryConnFailedException rcfe) {
						JournalLogger.log(9998, 69, rcfe);
						continue;
					} catch (RepositoryException re) {
						disableScheduler();
						JournalLogger.log(9998, 69, re);
					} catch (Throwable t) {
						try {
							putJobsQueue("SIMPLE", null);
						} catch (Exception e) {
							disableScheduler();
							JournalLogger.log(9998, 69, e);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Polls the shared simple queue through the scheduler thread's session until a job is present,
	 * sleeping gWaitForJob ms between polls. On success the queue is not written back here, so
	 * this thread's marker stays set until run() writes the queue. An interrupted sleep or a
	 * repository failure returns null, and a connection failure retries.
	 */
	public CronJob nextJob() {
		for (;;) {
			try {
				for (;;) {
					if (log) {
						System.out.println("nextJob entered =>");
					}
					Values val = getJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE");
					deSerializedTasks(val, "SIMPLE");
					if (tasks != null && !tasks.isEmpty()) {
						CronJob result = super.nextJob();
						JournalLogger.logDebugPlus(5, 8, 69, result.toString());
						if (log) {
							System.out.println("nextJob returns =>");
							System.out
									.println((new StringBuilder()).append(result.getName()).append(" ").append(result.getInterval())
											.append(" ").append(result.getNextRun()).toString());
						}
						return result;
					}
					if (log) {
						System.out.println("nextJob returns empty tasks list");
					}
					try {
						JournalLogger.logDebugPlus(5, 3, 69, Integer.toString(gWaitForJob));
						Thread.currentThread();
						Thread.sleep(gWaitForJob);
					} catch (Exception e) {
						// An interrupted or failed sleep leaves the inner loop; the outer loop
						// then breaks and null is returned.
						break;
					}
				}
			} catch (RepositoryConnFailedException rcfe) {
				if (log) {
					rcfe.printStackTrace();
				}
				JournalLogger.log(9998, 69, rcfe);
				continue;
			} catch (RepositoryException re) {
				if (log) {
					re.printStackTrace();
				}
				disableScheduler();
				JournalLogger.log(9998, 69, re);
			} catch (Throwable t) {
				if (log) {
					t.printStackTrace();
				}
				try {
					putJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE", null);
				} catch (Exception e) {
					disableScheduler();
					JournalLogger.log(9998, 69, e);
				}
			}
			break;
		}

		if (log) {
			System.out.println("nextJob returns null");
		}
		return null;
	}

	/**
	 * Waits at the barrier for initStore or restart, opens its own repository session, starts
	 * ResetNextRun, then loops while enabled. Each loop takes the next job, sleeps until it is
	 * due, and claims it only if this server reports the lowest pool usage and the job is
	 * unchanged in the freshly read queue. It then dispatches or cancels the job, reschedules it,
	 * writes the queue and publishes its pool usage. Clearing running at the end lets restart
	 * start a new thread.
	 */
	public void run() {
		if (log) {
			System.out.println("The Cluster Scheduler is waiting to start ...");
		}
		m_barrier.barrierWait();
		if (isDisabled()) {
			JournalLogger.logWarning(17, 69);
			return;
		}
		// A separate session is opened so the scheduler thread's commits do not interleave with
		// repoSession's transactions on other threads.
		if (isEnabled()) {
			try {
				jobsForThisThreadSession = RepositoryManager.getCurrent().getDefaultRepoLogon();
				IRepoDirectory threadRoot = jobsForThisThreadSession.getRootDirectory();
				if (threadRoot.containsKey("SYSTEM/SERVER/WMSCHD")) {
					jobsForThisThread = threadRoot.getDirectory("SYSTEM/SERVER/WMSCHD");
				} else {
					jobsForThisThread = threadRoot.createDirectories("SYSTEM/SERVER/WMSCHD");
				}
				jobsForThisThreadSession.commit();
			} catch (Exception e) {
				try {
					jobsForThisThreadSession.rollback();
				} catch (RepositoryException ee) {
				}
				JournalLogger.logWarning(17, 69);
				return;
			}
		}
		if (log) {
			System.out.println("The Cluster Scheduler has been started");
		}
		JournalLogger.logInfo(16, 69);
		// The helper thread is started on every run, including each run begun by restart.
		ResetNextRun rnr = new ResetNextRun();
		rnr.start();
		CronJob job = null;
		mainLoop: for (; isEnabled();) {
			try {
				job = nextJob();
				// An empty or failed poll pauses 10 s before trying again, on top of the waits
				// inside nextJob.
				if (job == null) {
					try {
						Thread.currentThread();
						Thread.sleep(10000L);
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				// Example: next run at now+5000 sleeps 5000 ms, or 4500 ms when hasPriority is
				// set.
				long sleepTime = job.getNextRun() - System.currentTimeMillis();
				if (sleepTime > 0L) {
					// Long.MAX_VALUE as next run means no fixed time; the loop sleeps one interval
					// and then fetches the next job again.
					if (job.getNextRun() == 0x7fffffffffffffffL) {
						if (hasPriority) {
							Thread.sleep(job.getInterval() - 500L);
							continue;
						}
						Thread.sleep(job.getInterval());
						continue;
					}
					if (hasPriority) {
						Thread.sleep(sleepTime - 500L);
					} else {
						Thread.sleep(sleepTime);
					}
				}
				hasPriority = false;
				if (log) {
					System.out.println("hasPriority updated to false");
				}
				for (;;) {
					try {
						synchronized (job) {
							// When another server reports lower usage, the main loop restarts and
							// fetches the next job again instead of dispatching.
							if (!hasLeastPendingJobs("SYNC")) {
								continue mainLoop;
							}
							Values val = getJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE");
							deSerializedTasks(val, "SIMPLE");
							// Reading again before dispatching lets this server see whether
							// another server already ran or moved the job since nextJob.
							job = someoneHasWorkedOnJob(tasks, job);
							if (job == null) {
								if (log) {
									System.out.println("Someone else has worked on job. Aborting !");
								}
								// Nothing changed locally, so null is written only to release the
								// marker; hasPriority then shortens this server's next wait.
								putJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE", null);
								updateMinimumPending();
								hasPriority = true;
								if (log) {
									System.out.println("hasPriority updated to true");
								}
								continue mainLoop;
							}
							if (job.isRunnable() && tasks.contains(job)) {
								dispatch(job);
								JournalLogger.logDebugPlus(5, 11, 69, job.toString());
								if (log) {
									System.out.println((new StringBuilder()).append("Just dispatched job ").append(job)
											.toString());
								}
							} else if (job.isCancelled()) {
								job.cancel();
								if (log) {
									System.out.println((new StringBuilder()).append("Someone else has cancelled job ")
											.append(job).toString());
								}
								JournalLogger.logDebugPlus(5, 4, 69, job.toString());
							} else if (log) {
								System.out.println((new StringBuilder()).append("Not doing anything to job ").append(job)
										.toString());
							}
							tasks.removeElement(job);
							// Rescheduling happens while the marker is still held, so the job's
							// new position goes into the in-memory list that is encoded next.
							job.reschedule(this);
							JournalLogger.logDebugPlus(5, 12, 69, job.toString());
							serializedTasks(val, "SIMPLE");
							putJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE", val);
							updateMinimumPending();
							continue mainLoop;
						}
					} catch (RepositoryConnFailedException rcfe) {
						JournalLogger.log(9998, 69, rcfe);
					} catch (RepositoryException re) {
						disableScheduler();
						JournalLogger.log(9998, 69, re);
						continue mainLoop;
					} catch (Throwable t) {
						try {
							putJobsQueue(jobsForThisThreadSession, jobsForThisThread, "SIMPLE", null);
							updateMinimumPending();
						} catch (Exception e) {
							disableScheduler();
							JournalLogger.log(9998, 69, e);
						}
						continue mainLoop;
					}
				}
			} catch (InterruptedException ie) {
				if (running) {
					continue;
				}
			} catch (Exception e) {
				disableScheduler();
				continue;
			}
			break;
		}

		running = false;
	}

	/**
	 * Returns the copy of the job held in the freshly decoded list when it matches by equals and
	 * has the same next run, and null otherwise. Example: our job due at 1000 while the stored
	 * copy is due at 61000 means another server already ran and rescheduled it, so null is
	 * returned.
	 */
	@SuppressWarnings("rawtypes")
	private CronJob someoneHasWorkedOnJob(Vector vec, CronJob job) {
		if (vec == null || job == null) {
			return null;
		}
		int index = vec.indexOf(job);
		// The job is no longer in the queue.
		if (index < 0) {
			return null;
		}
		CronJob jb = (CronJob) vec.elementAt(index);
		if (jb == null) {
			return null;
		}
		if (!jb.equals(job) || jb.getNextRun() != job.getNextRun()) {
			if (log) {
				System.out.println("someoneHasWorkedOnJob =>");
				System.out
						.println((new StringBuilder()).append(jb.getName()).append(" ").append(jb.getInterval())
								.append(" ").append(jb.getNextRun()).toString());
			}
			return null;
		} else {
			return jb;
		}
	}

	/**
	 * Returns a snapshot of the shared simple queue, or null when disabled or after a repository
	 * failure. putJobsQueue is called with null rather than the read value, which also clears the
	 * marker and tasks.
	 */
	public CronJob[] getTaskList() {
		if (!isEnabled()) {
			return null;
		}
		if (isQAlreadyLocked("SIMPLE")) {
			return super.getTaskList();
		}
		for (;;) {
			try {
				Values val = getJobsQueue("SIMPLE");
				deSerializedTasks(val, "SIMPLE");
				CronJob result[] = super.getTaskList();
				putJobsQueue("SIMPLE", null);
				JournalLogger.logDebugPlus(5, 9, 69, Integer.toString(result.length));
				return result;
			} catch (RepositoryConnFailedException rcfe) {
				JournalLogger.log(9998, 69, rcfe);
				continue;
			} catch (RepositoryException re) {
				disableScheduler();
				JournalLogger.log(9998, 69, re);
			} catch (Throwable t) {
				try {
					putJobsQueue("SIMPLE", null);
				} catch (Exception e) {
					disableScheduler();
					JournalLogger.log(9998, 69, e);
				}
			}
			return null;
		}
	}

	/**
	 * Returns null when disabled or when the complex queue is off, and an empty array after a
	 * repository failure.
	 */
	public CronJobExt[] getExtTaskList() {
		if (!isEnabled()) {
			return null;
		}
		if (!useComplexQ) {
			return null;
		}
		if (isQAlreadyLocked("COMPLEX")) {
			return super.getExtTaskList();
		}
		for (;;) {
			try {
				Values val = getJobsQueue("COMPLEX");
				deSerializedTasks(val, "COMPLEX");
				CronJobExt result[] = super.getExtTaskList();
				putJobsQueue("COMPLEX", null);
				JournalLogger.logDebugPlus(5, 10, 69, Integer.toString(result.length));
				return result;
			} catch (RepositoryConnFailedException rcfe) {
				JournalLogger.log(9998, 69, rcfe);
				continue;
			} catch (RepositoryException re) {
				disableScheduler();
				JournalLogger.log(9998, 69, re);
			} catch (Throwable t) {
				try {
					putJobsQueue("COMPLEX", null);
				} catch (Exception e) {
					disableScheduler();
					JournalLogger.log(9998, 69, e);
				}
			}
			return new CronJobExt[0];
		}
	}

	/**
	 * Restarts Cron thread execution. The existing Cron thread must
	 * have terminated execution, otherwise this method has no effect
	 * beyond re-enabling the scheduler.
	 */
	public void restart() {
		// Re-enables the scheduler, then starts a new Cron thread, and the complex-queue scan, only
		// if the old one has ended. The barrier wait pairs with the one in run().
		if (!isEnabled()) {
			// Only gState changes here; initStore is not repeated, so the repository fields keep
			// whatever it set up.
			gState = 1;
		}
		if (!running) {
			super.restart();
			m_barrier.barrierWait();
		}
	}

	/**
	 * Wraps the inherited list for the given queue in an IData under TASKS, encodes it to bytes
	 * and stores them in v under the queue name. An encoding failure is logged and v keeps its
	 * previous contents.
	 */
	private void serializedTasks(Values v, String which) {
		try {
			IDataBinCoder idbc = new IDataBinCoder();
			IData idt = IDataFactory.create();
			IDataCursor idc = idt.getCursor();
			idc.first();
			if (which.equalsIgnoreCase("SIMPLE")) {
				idc.insertAfter("TASKS", tasks);
			} else {
				idc.insertAfter("TASKS", extTasks);
			}
			idc.destroy();
			byte serial[] = idbc.encodeToBytes(idt);
			v.put(which, serial);
		} catch (Exception e) {
			JournalLogger.log(9998, 69, e);
		}
	}

	/**
	 * Replaces tasks or extTasks with the list decoded from v. A missing entry, a non-byte value,
	 * a decode error or a bad TASKS value leaves the current list as it is, which may be null
	 * after a previous write.
	 */
	private void deSerializedTasks(Values v, String which) {
		byte serial[];
		try {
			serial = (byte[]) v.get(which);
			if (serial == null) {
				return;
			}
		} catch (ClassCastException cce) {
			JournalLogger.log(9998, 69, cce);
			return;
		}
		IDataBinCoder idbc;
		IDataCursor idc;
		try {
			idbc = new IDataBinCoder();
			IData idt = idbc.decodeFromBytes(serial);
			idc = idt.getCursor();
		} catch (IOException ioe) {
			JournalLogger.log(9998, 69, ioe);
			return;
		}
		try {
			if (idc.first("TASKS")) {
				if (which.equalsIgnoreCase("COMPLEX")) {
					Vector et = (Vector) idc.getValue();
					extTasks = convertJobs(et, "COMPLEX");
				} else {
					Vector t = (Vector) idc.getValue();
					tasks = convertJobs(t, "SIMPLE");
				}
			}
			idc.destroy();
		} catch (ClassCastException cce) {
			JournalLogger.log(9998, 69, cce);
			return;
		} catch (Exception e) {
			JournalLogger.log(9998, 69, e);
		}
	}

	boolean isEnabled() {
		return gState == 1;
	}

	boolean isDisabled() {
		return gState == 2;
	}

	void disableScheduler() {
	}

	boolean hasLeastPendingJobs() {
		return hasLeastPendingJobs("SYNC");
	}

	/**
	 * Compares this server's used pool threads with the count stored under key by the last server
	 * to publish. Example: stored 3, ours 2 gives true, ours 4 gives false, and ours 0 always
	 * gives true. Connection failures retry; other failures roll back and answer false.
	 */
	boolean hasLeastPendingJobs(String key) {
		boolean least = false;
		for (;;) {
			try {
				Values v = (Values) jobs.get(key);
				int pending = v.getInt(key);
				int count = pool.used();
				if (count == 0 || count <= pending) {
					least = true;
				}
				repoSession.commit();
				if (log) {
					System.out
							.println((new StringBuilder()).append("hasLeastPendingJobs, ours=").append(count)
									.append(", last=").append(pending).append(" for key ").append(key).toString());
				}
			} catch (RepositoryConnFailedException rcfe) {
				JournalLogger.log(9998, 69, rcfe);
				continue;
			} catch (RepositoryException re) {
				try {
					repoSession.rollback();
				} catch (RepositoryException ee) {
				}
				disableScheduler();
				JournalLogger.log(9998, 69, re);
			} catch (Throwable t) {
				try {
					repoSession.rollback();
				} catch (RepositoryException ee) {
				}
			}
			break;
		}
		return least;
	}

	void updateMinimumPending() {
		updateMinimumPending("SYNC");
	}

	/**
	 * Publishes this server's used pool thread count under key by update or insert and commits;
	 * the last server to write wins. Connection failures roll back and retry, and other failures
	 * roll back and stop.
	 */
	void updateMinimumPending(String key) {
		for (;;) {
			try {
				Values v = new Values();
				int count = pool.used();
				v.put(key, Integer.valueOf(count));
				try {
					jobs.update(key, v);
				} catch (RepositoryNoEntryException e) {
					jobs.insert(key, v);
				}
				repoSession.commit();
				if (log) {
					System.out.println((new StringBuilder()).append("updateMinimumPending, count is ").append(count)
							.toString());
				}
			} catch (RepositoryConnFailedException rcfe) {
				try {
					repoSession.rollback();
				} catch (RepositoryException ee) {
				}
				JournalLogger.log(9998, 69, rcfe);
				continue;
			} catch (RepositoryException re) {
				try {
					repoSession.rollback();
				} catch (RepositoryException ee) {
				}
				disableScheduler();
				JournalLogger.log(9998, 69, re);
			} catch (Throwable t) {
				try {
					repoSession.rollback();
				} catch (RepositoryException ee) {
				}
				JournalLogger.log(9998, 69, t);
			}
			break;
		}
	}

	@SuppressWarnings("rawtypes")
	Vector getTasks() {
		return tasks;
	}

	/**
	 * Every watt.server.cluster.resetNextRun milliseconds, default 60000, reads the simple queue,
	 * walks its jobs only for trace output, then encodes the queue and writes it back. Any
	 * exception releases the marker with a null write and the loop goes on; it has no exit
	 * condition.
	 */
	class ResetNextRun extends Thread {
		@SuppressWarnings("rawtypes")
		public void run() {
			// Parsed before the loop; a non-numeric value throws out of run and ends this thread.
			long pause = Integer.parseInt(System.getProperty("watt.server.cluster.resetNextRun", "60000"));
			if (log) {
				System.out.println((new StringBuilder()).append("ResetNextRun: Running at ").append(pause)
						.append(" sec interval ").toString());
			}
			for (;;) {
				try {
					if (log) {
						System.out.println((new StringBuilder()).append("ResetNextRun: begin loop ... ").toString());
					}
					Thread.currentThread();
					Thread.sleep(pause);
					Values vals = getJobsQueue("SIMPLE");
					deSerializedTasks(vals, "SIMPLE");
					CronJob cj = null;
					// getTasks returns the list just decoded into the inherited field, since this
					// thread now holds the simple marker.
					for (Enumeration en = getTasks().elements(); en.hasMoreElements();) {
						try {
							cj = (CronJob) en.nextElement();
						} catch (ClassCastException cce) {
							cce.printStackTrace();
							continue;
						}
						if (cj == null) {
							if (log) {
								System.out.println((new StringBuilder())
										.append("ResetNextRun: <null> job, continue with next").toString());
							}
							continue;
						}
						if (log) {
							System.out.println(
									(new StringBuilder()).append("ResetNextRun: Evaluate job ").append(cj.toString())
											.toString());
						}
					}

					serializedTasks(vals, "SIMPLE");
					putJobsQueue("SIMPLE", vals);
				} catch (Exception re) {
					try {
						putJobsQueue("SIMPLE", null);
					} catch (Exception e) {
						JournalLogger.log(9998, 69, e);
					}
				}
			}
		}
	}

}
