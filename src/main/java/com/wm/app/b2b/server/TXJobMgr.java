/*
 * Tracks transaction jobs from creation through execution to expiry, keeping each job in a
 * TXJobStore and writing every state change either to a private transaction log or to the audit
 * log. One instance is shared through reference-counted init and terminate calls. The first init
 * builds it, replays leftover jobs in cleanRestart, and starts a low-priority daemon thread whose
 * run loop sweeps expired jobs. Callers drive a job with startJob or restartJob, then executeJob,
 * then endJob, and the first three wake the sweeper early. A store failure usually disables the
 * whole manager through disable and shutdown.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.tx.TXDBJobStore;
import com.wm.app.b2b.util.tx.TXJobLog;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;
import com.wm.util.tx.TXJobId;
import com.wm.util.tx.TXJobStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class TXJobMgr implements Runnable {
  //transaction jobs

    public static final int TRXJOB0010 = 10;

    public static final int TRXJOB0011 = 11;

    public static final int TRXJOB0012 = 12;

    public static final int TRXJOB0013 = 13;

    public static final int TRXJOB0014 = 14;

    public static final int TRXJOB0015 = 15;

    public static final int TRXJOB0016 = 16;

    public static final int TRXJOB0017 = 17;

    public static final int TRXJOB0018 = 18;

    public static final int TRXJOB0019 = 19;

    public static final int TRXJOB0020 = 20;

    public static final int TRXJOB0021 = 21;

    public static final int TRXJOB0022 = 22;

    public static final int TRXJOB0023 = 23;

    public static final int TRXJOB0024 = 24;

    public static final int TRXJOB0025 = 25;

    public static final int TRXJOB0026 = 26;

    public static final int TRXJOB0039 = 39;
  /**
   * Pipeline key whose string value, when present, is parsed as embedded XML input before the
   * service runs.
   */
  static final String XML_INPUT_FIELD = "$xmldata";
  private static TXJobMgr jobMgr;
  /**
   * Count of init calls not yet matched by terminate; zero means the manager is off, and it also
   * ends the sweeper loop in run.
   */
  private static int mgrRefs;
  /**
   * Starts with zero permits; run waits on it with the sweep timeout and wakeRunner posts to it,
   * so a post cuts the wait short.
   */
  private CountingSemaphore jobsObj = new CountingSemaphore(0);
  /**
   * Extra milliseconds (60000, set in the constructor) added to every caller-supplied TTL but not
   * to defaultTTL.
   */
  private static long ttlx;
  private Thread cleanup;
  /**
   * Longest wait between two sweeps, in milliseconds.
   */
  private int timeout;
  private Hashtable jobs;

  private TXJobStore jobStore;
  private TXJobLog jobLog;
  private boolean auditLog;
  private long defaultTTL;
  private boolean heuristicRetry;

  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");

  /**
   * In audit mode no jobLog is created and log writes through AuditLogManager instead, so jobLog
   * stays null. Otherwise the stream is preferred over the writer, and a configured file is the
   * fallback. Jobs are loaded before cleanRestart because it walks the store's keys.
   */
  private TXJobMgr(OutputStream logstream, Writer logWriter, boolean audit) throws TXJobException {
    super();

    auditLog = audit;
    if (!auditLog) {
      if ( ( logstream != null ) ) {
        jobLog = new TXJobLog(logstream);
      } else if ( ( logWriter != null ) ) {
        jobLog = new TXJobLog(logWriter);
      } else {
        jobLog = new TXJobLog(Config.getProperty("logs/txin.log", "watt.server.tx.logfile"));
      }
    }

    jobStore = new TXDBJobStore("IN ");
    heuristicRetry = true;
    // heuristicFailRetry defaults to "true"; any other string parses through Boolean as false.
    String val = Config.getProperty(new Boolean(heuristicRetry).toString(), "watt.server.tx.heuristicFailRetry");
    if ( ( val != null ) ) {
      heuristicRetry = new Boolean(val);
    }

    jobs = jobStore.loadJobs();
    cleanRestart();

    // sweepTime is in seconds, so 30 gives 30000 ms; a missing or non-numeric value makes parseInt
    // throw, and the 60000 default stays.
    timeout = 60000;
    String cleanupTime = Config.getProperty("watt.server.tx.sweepTime");
    try {
      timeout = Integer.parseInt(cleanupTime) * 1000;
    } catch ( Exception e ) {
    }

    // Minutes to milliseconds: the 30-minute default is 1800000 ms, and a setting of 10 gives
    // 600000 ms; an unparsable value keeps the default.
    defaultTTL = 30 * 60 * 1000;
    String timeToLive = Config.getProperty("watt.server.tx.defaultTTLMins");
    try {
      defaultTTL = Long.parseLong(timeToLive) * 60L * 1000L;
    } catch ( Exception e ) {
    }

    ttlx = 60000L;
  }

  /**
   * Only the first caller builds the instance; later callers just raise the count and get the same
   * object back, whatever audit flag they pass. The sweeper is a daemon, so it never keeps the JVM
   * alive, and it runs one step below normal priority.
   */
  public static synchronized TXJobMgr init(boolean audit) throws TXJobException {
    mgrRefs++;
    if ( ( mgrRefs > 1 ) ) {
      JournalLogger.logDebugPlus(3, 10, 63);
      return jobMgr;
    }

    jobMgr = new TXJobMgr(null, null, audit);

    jobMgr.cleanup = new Thread((Runnable)jobMgr, "webM IS TX Job Manager");
    jobMgr.cleanup.setPriority(Thread.NORM_PRIORITY - 1);
    jobMgr.cleanup.setDaemon(true);
    jobMgr.cleanup.start();

    JournalLogger.logInfo(11, 63);
    jobMgr.log(1, "TXJobManager", null);
    return jobMgr;
  }

  /**
   * Same as init(boolean), but with the log going to the given stream and audit off; the argument
   * is ignored if the manager already exists.
   */
  public static synchronized TXJobMgr init(OutputStream logstream) throws TXJobException {
    mgrRefs++;
    if ( ( mgrRefs > 1 ) ) {
      JournalLogger.logDebugPlus(3, 10, 63);
      return jobMgr;
    }

    jobMgr = new TXJobMgr(logstream,null, false);

    jobMgr.cleanup = new Thread((Runnable)jobMgr, "webM IS TX Job Manager");
    jobMgr.cleanup.setPriority(Thread.NORM_PRIORITY - 1);
    jobMgr.cleanup.setDaemon(true);
    jobMgr.cleanup.start();

    JournalLogger.logInfo(11, 63);
    jobMgr.log(1, "TXJobManager", null);
    return jobMgr;
  }

  /**
   * Same as init(boolean), but with the log going to the given writer and audit off; the argument
   * is ignored if the manager already exists.
   */
  public static synchronized TXJobMgr init(Writer logWriter) throws TXJobException {
    mgrRefs++;
    if ( ( mgrRefs > 1 ) ) {
      JournalLogger.logDebugPlus(3, 10, 63);
      return jobMgr;
    }

    jobMgr = new TXJobMgr(null,logWriter, false);

    jobMgr.cleanup = new Thread((Runnable)jobMgr, "webM IS TX Job Manager");
    jobMgr.cleanup.setPriority(Thread.NORM_PRIORITY - 1);
    jobMgr.cleanup.setDaemon(true);
    jobMgr.cleanup.start();

    JournalLogger.logInfo(11, 63);
    jobMgr.log(1, "TXJobManager", null);
    return jobMgr;
  }

  public void terminate() {
    terminate(false);
  }

  /**
   * Decrements only while enabled, so the count never goes below zero, and shuts down only when
   * the last reference is released. logError true suppresses the stop entry in the transaction
   * log.
   */
  public synchronized void terminate(boolean logError) {
    if ( ( enabled() ) )
      mgrRefs--;
    if ( ( enabled() ) ) {
      JournalLogger.logDebugPlus(3, 12, 63);
      return;
    }

    shutdown(logError);
  }

  public boolean enabled() {
    return !( ( mgrRefs <= 0 ) );
  }

  /**
   * mgrRefs is zeroed before the interrupt so that run's loop condition fails and the thread
   * exits. When disable runs on the sweeper itself, joining would wait on its own thread forever,
   * so the join is skipped. The store and the log are closed only after the sweeper has stopped.
   */
  private void shutdown(boolean logError) {
    JournalLogger.logInfo(13, 63);
    mgrRefs = 0;
    if ( !( ( cleanup == Thread.currentThread() ) ) ) {
      cleanup.interrupt();
      try {
        cleanup.join();
      } catch ( InterruptedException e ) {
      }
    }

    jobStore.shutdown();

    if ( ( !logError ) )
      log(2, "TXJobManager", null);

    if ( !auditLog )
      jobLog.close();
  }

  private void disable(Throwable e) {
    disable(e, false);
  }

  /**
   * Returning early when the manager is already disabled keeps a second failure from shutting it
   * down twice.
   */
  private void disable(Throwable e, boolean logError) {
    e.printStackTrace();

    JournalLogger.logCritical(14, 63, e);
    if ( !( enabled() ) ) {
      return;
    }

    if ( ( !logError ) )
      log(3, "TXJobManager", e.toString());

    shutdown(logError);
  }

  /**
   * A ttl of 0 takes defaultTTL; any other value is minutes plus ttlx, so ttl 5 gives 60000 +
   * 300000 = 360000 ms. A false addJob means the generated id already exists. Any store error
   * disables the whole manager and is then rethrown.
   */
  public String startJob(long ttl) throws TXJobException {
    if ( ( ttl == 0 ) ) {
      ttl = defaultTTL;
    } else {
      ttl = ttlx + ( ttl * 60L * 1000L );
    }
    String tid = TXJobId.get();
    try {
      TXJob job = new TXJob(tid, ttl);
      if ( ( !jobStore.addJob(tid, job) ) ) {
        JournalLogger.logDebugPlus(3, 15, 63, tid);
        throw new TXJobException(com.wm.util.resources.TXJobExceptionBundle.class, com.wm.util.resources.TXJobExceptionBundle.TXJOB_TXMGR_CREATE_DUPTRANSID, "", tid);
      }
      log(4, job.getStatusMsg(), null);
      wakeRunner();
      return tid;
    } catch ( TXJobException e ) {
      disable(e);
      throw e;
    }
  }

  /**
   * Runs a service at most once per transaction id. Under the job's lock, a finished job replays
   * its stored result and a failed job reports heuristic failure. A job already started is a
   * duplicate unless its recorded node is unreachable, and a new job is marked started and saved.
   * The service then runs outside the lock, and its output is stored under the lock afterwards.
   */
  public IData executeJob(String tid, String ifc, String svc, IData data) throws TXJobException {
    TXJob job = (TXJob)jobStore.getJob(tid);
    if ( ( job == null ) ) {
      JournalLogger.logDebugPlus(3, 16, 63, tid);
      return Service.throwError(new ServiceException(com.wm.app.b2b.server.resources.ServiceExceptionBundle.class, com.wm.app.b2b.server.resources.ServiceExceptionBundle.TX_NONEXIST_TID, ""));
    }

    // jobGone is checked again after taking the lock because the sweeper may have removed the job
    // between getJob and here.
    synchronized ( job ) {
      if ( ( jobStore.jobGone(tid) ) ) {
        JournalLogger.logDebugPlus(3, 16, 63, tid);
        return Service.throwError(new ServiceException(com.wm.app.b2b.server.resources.ServiceExceptionBundle.class, com.wm.app.b2b.server.resources.ServiceExceptionBundle.TX_EXPIRED_TRANS, ""));
      }

      if ( ( job.isDone() ) ) {
        try {
          IData res = jobStore.getJobData(job);
          JournalLogger.logDebugPlus(3, 17, 63, tid);
          log(14, job.getStatusMsg(), null);
          return res;
        } catch ( TXJobException e ) {
          log(15, job.getStatusMsg(), null);
          throw e;
        } finally {
          jobStore.releaseJob(tid);
        }
      } else if ( ( job.isFailed() ) ) {
        JournalLogger.logDebugPlus(3, 18, 63, tid);
        jobStore.releaseJob(tid);
        TXJobException e = new TXJobException("[Tx] Heuristic Failure");
        return Service.throwError(e);
      } else if ( ( !( job.isNew() ) ) && !( isJobFailover(job) ) ) {
        JournalLogger.logDebugPlus(3, 19, 63, tid);
        jobStore.releaseJob(tid);
        return Service.throwError(new TXJobException(com.wm.util.resources.TXJobExceptionBundle.class, com.wm.util.resources.TXJobExceptionBundle.TXJOB_TXMGR_DUP_REQ, ""));
      }

      // The start is saved with updateJob before the service runs, so a repeat request, here or on
      // another node, no longer finds the job new.
      job.start(jobStore.getOwner());
        // Record the server and port running the job so another cluster node can detect a failover
        try {
           if(ClusterManager.isClusterAware()) {
               InvokeState.getCurrentState();
               int port = ListenerAdmin.getPrimaryListener().getPort();
               job.setInvokedPort(Integer.toString(port));
               job.setInvokedServer((InetAddress.getLocalHost()).getHostAddress());
           }
        } catch (Exception e) {
           job.setInvokedPort(null);
           job.setInvokedServer(null);
        }

        jobStore.updateJob(job);

      log(16, job.getStatusMsg(), null);
    }
    try {
      NSName svcName = NSName.create(ifc, svc);

      boolean restoreState = false;
      InvokeState state = InvokeState.getCurrentState();
      state.setCheckAccess(true);
      NSService saveService = state.getService();
      IData saveData = data;
      IData out = null;
      IDataCursor hc = data.getCursor();
      String errMsg = null;

      try {
        // The XML handler's parse needs the target service set on the invoke state. restoreState
        // records that the state was changed, so the finally block puts the old service and
        // pipeline back.
        if (hc.first(XML_INPUT_FIELD)) {
          ContentHandler ch = ServerAPI.getContentHandler("text/xml");
          if (ch != null) {
            state.setService(Namespace.getService(svcName));
            restoreState = true;
            String xml = (String)hc.getValue();
            if (ch instanceof ContentHandler_XML) {
              Values v = ((ContentHandler_XML)ch).getEmbeddedInput(xml, state);
              if (v != null) {
                IDataUtil.append(v.getIData(), data);
              }
            }
          }
        }
        // $tid is appended at the end of the cursor so the invoked service can read its
        // transaction id.
        hc.last();
        hc.insertAfter("$tid", tid);
        hc.destroy();
          
        if(( data instanceof Values )&&(!(( (Values)data ).containsKey("$tid") ))){
            (( (Values)data )).put("$tid", tid);
        }  
        out = Service.doInvoke(svcName, data);
      } catch ( Exception e ) {
        out = Service.throwError(e);
        errMsg = e.toString();
      } finally {
        if (restoreState) {
          state.setService(saveService);
          state.setPipeline(saveData);
        }
      }
      // The job is fetched again because the sweeper may have expired and removed it while the
      // service ran; if it is missing, the output is returned without being recorded.
      job = (TXJob)jobStore.getJob(tid);
      if ( ( job == null ) ) {
        return out;
      }

      synchronized ( job ) {
        if ( ( jobStore.jobGone(tid) ) ) {
          JournalLogger.logDebugPlus(3, 16, 63, tid);
          return Service.throwError(new ServiceException(com.wm.app.b2b.server.resources.ServiceExceptionBundle.class, com.wm.app.b2b.server.resources.ServiceExceptionBundle.TX_EXPIRED_AFTER_EXEC, ""));
        }

        job.done(out);
        jobStore.updateJob(job);
        if (( errMsg != null )) {
          JournalLogger.logDebugPlus(3, 20, 63, tid);
          log(17, job.getStatusMsg(), errMsg);
        } else {
          JournalLogger.logDebugPlus(3, 21, 63, tid);
          log(18, job.getStatusMsg(), null);
        }
      }
      wakeRunner();
      return out;
    } catch ( TXJobException e ) {
      jobStore.releaseJob(tid);
      disable(e);
      throw e;
    }
  }

  /**
   * Removes a job once the caller is finished with it; an unknown id does nothing, and store
   * errors disable the manager without reaching the caller.
   */
  public void endJob(String tid) {
    try {
      TXJob job = (TXJob)jobStore.getJob(tid);
      if ( ( job == null ) ) {
        return;
      }

      jobStore.removeJob(tid);

      log(5, job.getStatusMsg(), null);
    } catch ( TXJobException e ) {
      disable(e);
      return;
    }
  }

  public String getStatusMsg(String tid) {
    String msg = null;
    try {
      TXJob job = (TXJob)jobStore.getJob(tid);
      if ( ( job != null ) ) {
        msg = job.getStatusMsg();
      }
    } catch ( TXJobException e ) {
      disable(e);
    }
    return msg;
  }

  /**
   * Recreates a job under an id the caller supplies, using the same TTL rule as startJob; a false
   * addJob means a job with that id is still present.
   */
  public void restartJob(String tid, long ttl) throws TXJobException {
    if ( ( ttl == 0 ) ) {
      ttl = defaultTTL;
    } else {
      ttl = ttlx + ( ttl * 60L * 1000L );
    }

    try {
      TXJob job = new TXJob(tid, ttl);
      if ( ( !jobStore.addJob(tid, job) ) ) {
        throw new TXJobException(com.wm.util.resources.TXJobExceptionBundle.class, com.wm.util.resources.TXJobExceptionBundle.TXJOB_TXMGR_RESTART_ACTIVEJOB, "");
      }
      log(19, job.getStatusMsg(), null);
    } catch ( TXJobException e ) {
      disable(e);
      throw e;
    }
    wakeRunner();
  }

  /**
   * In audit mode the status code and messages go to AuditLogManager. Otherwise they are joined
   * with spaces after the status text, skipping null parts. A write failure disables the manager
   * with logError true, so shutdown does not log again into the failing log.
   */
  private void log(int status, String msg, String emsg) {
    try {
      if ( !auditLog ) {
        String logmsg = AuditLogManager.getTxStatusAsString(status);
        if ( ( msg != null ) ) {
          logmsg = logmsg + " " + msg;
        }
        if ( ( emsg != null ) ) {
          logmsg = logmsg + " " + emsg;
        }
        jobLog.write(logmsg);
      } else {
        AuditLogManager.txInLog(status, msg, emsg);
      }
    } catch ( Exception e ) {
      jobMgr.disable(e, true);
    }
  }

  /**
   * One sweep; if startSweep returns false, nothing runs. Each job still in the store is locked,
   * then removed if expired (logged differently if it was still pending) or released otherwise.
   * endSweep runs in finally, and any error is wrapped as a TXJobException, which makes run
   * disable the manager.
   */
  private void cleanup() throws TXJobException {
    if ( ( !jobStore.startSweep() ) )
      return;
    try {
      Enumeration e = jobStore.jobKeys();
      while ( e.hasMoreElements() ) {
        String tid = (String)e.nextElement();

        TXJob job = (TXJob)jobStore.getJob(tid);
        if ( ( job == null ) ) {
          continue;
        }
        synchronized ( job ) {
          if ( ( jobStore.jobGone(tid) ) ) {
            JournalLogger.logDebugPlus(3, 16, 63, tid);
            continue;
          }

          if ( ( job.isExpired() ) ) {
            if ( ( job.isPending() ) ) {
              JournalLogger.logDebugPlus(3, 22, 63, tid);
              log(20, job.getStatusMsg(), null);
            } else {
              JournalLogger.logDebugPlus(3, 23, 63, tid);
              log(6, job.getStatusMsg(), null);
            }
            jobStore.removeJob(tid);
            continue;
          }
          jobStore.releaseJob(tid);
        }
      }
      jobStore.cleanup();
    } catch ( Throwable t ) {
      t.printStackTrace();
      throw new TXJobException(com.wm.util.resources.TXJobExceptionBundle.class, com.wm.util.resources.TXJobExceptionBundle.TXJOB_TXMGR_CLEANUP, "", t);
    } finally {
      jobStore.endSweep();
    }
  }

  /**
   * Runs once from the constructor over the jobs loaded from the store, skipping ids that
   * getJobIfMine returns null for. A job still pending under this owner is either reset, when
   * heuristicRetry is on, so it can run again, or marked failed, so executeJob reports heuristic
   * failure. Every other job is released unchanged.
   */
  private void cleanRestart() throws TXJobException {
    try {
      Enumeration e = jobStore.jobKeys();
      while ( e.hasMoreElements() ) {
        String tid = (String)e.nextElement();
        TXJob job = (TXJob)jobStore.getJobIfMine(tid);
        if ( ( job == null ) ) {
          continue;
        }

        if ( ( ( job.isPending() ) && ( job.isMine(jobStore.getOwner()) ) ) ) {
          if ( ( heuristicRetry ) ) {
            JournalLogger.logDebugPlus(3, 24, 63, tid);
            log(21, job.getStatusMsg(), null);
            job.reset();
            jobStore.updateJob(job, false, true);
            continue;
          }
          JournalLogger.logDebugPlus(3, 25, 63, tid);
          log(22, job.getStatusMsg(), null);
          job.fail();
          jobStore.updateJob(job);
          continue;
        }
        jobStore.releaseJob(tid);
      }
    } catch ( Throwable t ) {
      t.printStackTrace();
      throw new TXJobException(com.wm.util.resources.TXJobExceptionBundle.class, com.wm.util.resources.TXJobExceptionBundle.TXJOB_TXMGR_CLEAN_RESTART, "", t);
    }
  }

  private void wakeRunner() {
    jobsObj.semPost();
  }

  /**
   * Sweeps, then waits up to timeout or until wakeRunner posts. An interrupt from shutdown only
   * ends the wait, and the loop then stops because mgrRefs is zero. Any other error disables the
   * manager and ends the thread.
   */
  public void run() {
    do {
      try {
        cleanup();
        jobsObj.semWait(timeout);
      } catch ( TXJobException e ) {
        disable(e);
        return;
      } catch ( InterruptedException e ) {
      } catch ( Throwable e ) {
        disable(e);
        return;
      }
    }while ( mgrRefs != 0 );
  }

  /**
   * Decides whether a started job may be taken over, which only applies in a cluster and only when
   * the starting node's address and port were recorded. A plain TCP connect tests that node. If
   * the connect fails, the job is reset so executeJob can run it here, and true is returned; if it
   * succeeds, the request stays a duplicate.
   */
  protected boolean isJobFailover(TXJob job) {
        if (!(ClusterManager.isClusterAware())) {
            return false;
        }
        if ((job.getInvokedServer() == null) || (job.getInvokedPort() == null)) {
            return false;
        }
        int port = Integer.parseInt(job.getInvokedPort());
        try {
            Socket sock = new Socket(job.getInvokedServer(), port);
            sock.close();
            sock = null;
        } catch(IOException ioe) {
            job.reset();
            JournalLogger.logError(9999, 63, "Job " + 
                job.getTid() + " failed-over from " + job.getInvokedServer());
            return true;
        }
        return false;
  }

  /**
   * Status lookup through viewJob; an unknown id and any exception both give "UNKNOWN".
   */
  public String getStatus(String tid) {
    try {
        TXJob txj = (TXJob)jobStore.viewJob(tid);
        if ( txj == null ) 
          return "UNKNOWN";
        return txj.getStatus();
    } catch ( Exception e ) {
        return "UNKNOWN";
    }
  }
}
