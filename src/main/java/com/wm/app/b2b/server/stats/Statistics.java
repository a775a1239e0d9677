package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.PortStatusEvent;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Statistics class contains public static methods which may be used either
 * to display and/or log statistics for the current running server.  The
 * Admin interface shows much of this same information.  These pieces of
 * information are decribed below for reference.  Note that certain "methods"
 * are also provided which implement variable-setting capabilities.
 * <table border="1" cellspacing="0" cellpadding="2">
 * <tr bgcolor="#cccccc">
 *     <td><b>Parameter</b></td>
 *     <td><b>Description</b></td>
 * </tr><tr>
 *     <td>setLog(String inFileName) :</td>
 *     <td>Open a log file to write statistics.</td>
 * </tr><tr>
 *     <td>getLogInterval() :</td>
 *     <td>Return the current log interval in milliseconds.</td>
 * </tr><tr bgcolor="#eeeeee">
 *     <td colspan=2><b>Pooled Memory Stats</b></td>
 * </tr><tr>
 *     <td>getFreeMem() :</td>
 *     <td>Return the current amount of free memory for the server.</td>
 * </tr><tr>
 *     <td>getTotalMem() :</td>
 *     <td>Return the current amount of total memory for the server.</td>
 * </tr><tr>
 *     <td>getMaxMem() :</td>
 *     <td>Return the current maximum pooled memory for this server.  This value is
 *     set at startup via the Java flag -Xmx.</td>
 * </tr><tr bgcolor="#eeeeee">
 *     <td colspan=2><b>General Thread Stats</b></td>
 * </tr><tr>
 *     <td>getNumThreads() :</td>
 *     <td>Return the current number of threads running for this server.</td>
 * </tr><tr bgcolor="#eeeeee">
 *     <td colspan=2><b>Service Thread Stats</b></td>
 * </tr><tr>
 *     <td>getReqBeg() :</td>
 *     <td>Return the current number of requests started since last statistics checkpoint.</td>
 * </tr><tr>
 *     <td>getReqEnd() :</td>
 *     <td>Return the current number of requests completed since last statistics checkpoint.</td>
 * </tr><tr bgcolor="#eeeeee">
 *     <td colspan=2><b>Session Stats</b></td>
 * </tr><tr>
 *     <td>getConns() :</td>
 *     <td>Return the current number of sessions this server has, both seated (1 per user)
 *     and unseated.</td>
 * </tr><tr bgcolor="#eeeeee">
 *     <td colspan=2>
 *     Example: Display the current statistics for your server.
 *     <blockquote>
 *     <pre>
 *     System.out.println(Statistics.getFreeMem());
 *     System.out.println(Statistics.getTotalMem());
 *     System.out.println(Statistics.getMaxMem());
 *     System.out.println(Statistics.getNumThreads());
 *     System.out.println(Statistics.getReqBeg());
 *     System.out.println(Statistics.getReqEnd());
 *     System.out.println(Statistics.getConns());
 *     </pre>
 *     </blockquote>
 *     </td>
 * </tr>
 * </table>
 */

public final class Statistics implements Runnable {

  static SimpleDateFormat dateFormat;

  static String nl = System.getProperty("line.separator");
  static LogWriter logFile;

  static StringBuffer sb = new StringBuffer();

  static Runtime runtime = Runtime.getRuntime();
  static int logTime = 60;  // in seconds
  static Date startTime;
  static CronJob mySchedule;

  static int curVMThreads = 0;
  static int maxVMThreads = 0;

  static int gSvcRate = 100;
  static long gSrpm;

  // service requests ended since the last checkpoint
  static long gErpm = 0;

  static EventStats gSSNstats;
  static EventStats gStatefulSSNstats;
  static EventStats gRUNstats;

  static long gUnknownErrs = 0;
  static long gServiceErrs = 0;

  static ConcurrentHashMap<NSName, ServiceStats> svcs = new ConcurrentHashMap<NSName, ServiceStats>(31);

  static int memSlicePos = 0;
  static int memSliceUsed = 0;
  static long memSlice[] = new long[24];
  static long memSliceMax[] = new long[24];
  static long memSliceLastTime = System.currentTimeMillis();
  static long hourSlice[]  = new long[60];
  static int hourSliceUsed = 0;

  static long gBrokerXportSent = 0;
  static long gBrokerXportRecv = 0;

  static Object gBrokerXportSync = new Object();


  static Hashtable gDocsDupeOrInDoubt = new Hashtable();

  static Object gDocsDupeOrInDoubtSync = new Object();

 // date and time formats
  static DateFormat dtFormat;
  static DateFormat tFormat;

  public static void setLog(String inFileName) {
    File f;
    // A null or empty name leaves logging off. logFile stays null, and oldStatLogger then writes
    // nothing.
    if (inFileName == null || inFileName.length() == 0)
      return;
    f = new File(inFileName);
    // A relative log path is resolved against the server home directory, not the working
    // directory.
    if (!f.isAbsolute()) {
      f = new File(Server.getHomeDir(), inFileName);
      inFileName = f.getAbsolutePath();
    }
    logFile = LogManager.openLogWriter(inFileName);

   // Start a header in the logfile.
    String hd = "TotalMem         FreeMem          CurT MaxT SSNs SSNx SSNAvg   REQs REQx REQAvg   StartReq EndReq";
    logFile.write(hd);
  }

  public static void setLogTime(String intime) {
  }

  public static long getLogInterval() {
    long logInt;
    try {
      // The poll time is configured in seconds and returned in milliseconds. It defaults to 60 s,
      // and a non-numeric value also falls back to 60000.
      logInt = Long.valueOf(Config.getProperty("60", "watt.server.stats.pollTime")).longValue() * 1000L;
    } catch(NumberFormatException nfe) {
      logInt = 60000;
    }
    return logInt;
  }

  public static void init() {
    setLog(Config.getProperty("watt.server.stats.logfile"));

    dtFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    dateFormat = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));
    tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    dtFormat.setTimeZone(TimeZone.getDefault());
    tFormat.setTimeZone(TimeZone.getDefault());

    // Record the server start time
    long now = System.currentTimeMillis();

    startTime = new Date(now);

    // sessions
    gSSNstats = new EventStats();
    // services that are running
    gRUNstats = new EventStats();
    // stateful sessions
    gStatefulSSNstats = new EventStats();

    mySchedule = new CronJob("Statistics Log", new Statistics(), 0, getLogInterval());
    Scheduler.scheduleTask( mySchedule );
  }

  public void run() {
    checkPointStats();
  }

   private static void checkPointStats() {
    Values statsValues = checkPoint();
    oldStatLogger(statsValues);

    if(EventManager.hasSubscribers("com.wm.app.b2b.server.event.StatEvent")) {
      StatEvent statevent = new StatEvent(statsValues);
      EventManager.sendEvent(statevent);
    }

    if(EventManager.hasSubscribers("com.wm.app.b2b.server.event.PortStatusEvent")) {
      PortStatusEvent lse = new PortStatusEvent("port info");
      EventManager.sendEvent(lse);
    }

  }

  /**
   * Runs once per scheduled log interval, from the CronJob set up in init(). It is synchronized so
   * that two overlapping runs cannot both advance the memory ring or reset the counters.
   * Per-interval counters are read first, then snapshotted by getStatValues(), then reset.
   * Reordering these steps would publish zeros or double-count requests.
   */
  private static synchronized Values checkPoint() {
    curVMThreads = countThreads();

    maxVMThreads = Math.max(curVMThreads, maxVMThreads);

    long st = gRUNstats.getStarted();
    long et = gRUNstats.getEnded();
    // Started and ended counts cover only the interval since the previous checkpoint, because
    // gRUNstats is reset at the end of each run. Negative readings are clamped to 0.
    gSrpm = st > 0 ? st : 0;
    gErpm = et > 0 ? et : 0;

    // Recalculate the service rate.
    if ( gSrpm == 0 || gErpm > gSrpm )
      gSvcRate = 100;
    else
      gSvcRate = (int) (gErpm * 10000 / gSrpm) / 100;

     long now = System.currentTimeMillis();
    // Once more than an hour has passed since the last roll, the used-memory samples collected in
    // hourSlice are averaged into the current hourly slot. The ring then advances, wrapping after
    // 24 slots. The new slot is cleared before it is reused. A checkpoint that rolls the hour
    // takes no memory sample of its own.
    if ( memSliceLastTime + 3600000L < now ) {
      memSliceLastTime = now;
      long avg = 0;
      // Guards against dividing by zero when no samples were taken this hour. In that case the
      // slot stores 0, which getStatValues() shows as empty.
      if(hourSliceUsed > 0) {
        for(int i=0; i<hourSliceUsed; i++)
          avg += hourSlice[i];
        avg = avg/hourSliceUsed;
      }
      hourSliceUsed = 0;
      memSlice[memSlicePos] = (int) avg;
      memSlicePos++;
      if ( memSlicePos == 24 ) memSlicePos = 0;
      if ( memSliceUsed < 24 ) memSliceUsed++;
      memSlice[memSlicePos] = 0;
      memSliceMax[memSlicePos] = 0;
    }
    else if(hourSliceUsed < 60) {
      long totalMem = (runtime.totalMemory() / 1024);
      long usedMem = totalMem - (runtime.freeMemory() / 1024);
      // memSliceMax keeps the highest total heap (KB) seen during the current hour. It sets the
      // scale for the memory chart.
      if ( totalMem > memSliceMax[memSlicePos] ) {
        memSliceMax[memSlicePos] = totalMem;
      }
      hourSlice[hourSliceUsed] = usedMem;
      hourSliceUsed ++;
    }

    // Reset the stats for each service.
    Enumeration e = getAllServiceStats();
    while ( e.hasMoreElements() ) {
      ((ServiceStats)e.nextElement()).reset();
    }

    // Get the stats, then reset the pseudo services stats.
    Values savedStats = getStatValues();
    gSSNstats.reset();
    gRUNstats.reset();
    gStatefulSSNstats.reset();

    // Return the current set of stats.
    return savedStats;
  }

  /**
   * ThreadGroup.enumerate silently drops threads that do not fit in the array. A count equal to
   * the array size might therefore be truncated, so the array doubles until the count comes back
   * strictly smaller. The loop starts at twice activeCount(), which is only an estimate.
   */
  private static int countThreads() {
    ThreadGroup tGroup = findTopThreadGroup();
    // We keep trying until the return value is less than
    // the max requested, so no thread is left out.
    boolean maxTooLow = true;
    int maxThreadCount = tGroup.activeCount() * 2;
    int returnCount = 0;
    while ( maxTooLow )
    {
      returnCount = countThreadsInGroup(tGroup,maxThreadCount);
      if ( returnCount < maxThreadCount )
        maxTooLow = false;
      else
        // Didn't get 'em.  Raise the max, and try again.
        maxThreadCount *= 2;
    }
    return returnCount;
  }

  /**
   * Walks up to the root group so that the thread count covers the whole VM, not only the caller's
   * group.
   */
  private static ThreadGroup findTopThreadGroup() {
    ThreadGroup tempGroup = Thread.currentThread().getThreadGroup();
    ThreadGroup returnGroup = null;

    while ( tempGroup != null ) {
      returnGroup = tempGroup;
      tempGroup = returnGroup.getParent();
    }

    return returnGroup;
  }

  private static int countThreadsInGroup(ThreadGroup inGroup,int inMaxCount){
    Thread[] enumResults = new Thread[inMaxCount];
    inGroup.enumerate(enumResults,true);
    int returnCount = 0;
    // Counts non-null slots rather than using the enumerate return value. The unused tail of the
    // array stays null.
    for (int ndx = 0;ndx < enumResults.length;ndx++) {
      if ( enumResults[ndx] != null )
        returnCount += 1;
    }
    return returnCount;
  }

  public static void terminate() {
    Scheduler.cancelTask(mySchedule);
    if (logFile != null)
      logFile.close();
  }

  public static int getServiceRate() {
    return gSvcRate;
  }

  /*
    Increment the amount of data sent by an outbound Broker connection.
  */
  public static void addBrokerXportSent(long dataSent) {
    synchronized(gBrokerXportSync) {
      gBrokerXportSent += dataSent;
    }
  }

  /*
   Increment the amount of data received on an outbound Broker connection.
  */
  public static void addBrokerXportRecv(long dataRecv) {
    synchronized(gBrokerXportSync) {
      gBrokerXportRecv += dataRecv;
    }
  }

  /*
    Return the total of data received on all outbound Broker connections.
  */
  public static long getBrokerXportRecvCount() {
    return gBrokerXportRecv;
  }

  /*
    Return the total of data sent by all outbound Broker connections.
  */
  public static long getBrokerXportSentCount() {
    return gBrokerXportSent;
  }

  /**
   * This method is  used to store information about possible duplicate documents
   * and indoubt documents in the gDocsDupeOrInDoubt Hashtable
   *
   * @param triggerName  String: Name of the trigger for which document information is stored
   * @param info HashMap: Document Id information
   *
   */

  public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap info) {
    // Per-trigger lists are created on first use under the lock, so two first additions for the
    // same trigger cannot each install their own Vector.
    synchronized (gDocsDupeOrInDoubtSync) {
      if (gDocsDupeOrInDoubt.containsKey(triggerName)) {
        Vector entries = (Vector)gDocsDupeOrInDoubt.get(triggerName);
        entries.addElement(info);
      } else {
        Vector v = new Vector();
        v.addElement(info);
        gDocsDupeOrInDoubt.put(triggerName, v);
      }
    }
  }


  /**
  * This method is  used to return the Hashtable which holds information
  * about possible duplicate documents and indoubt documents for all triggers
  *
  * @return Hashtable      Returns  the table with dupe or in-doubt documents information
  *
  */

  public static Hashtable getDupeOrInDoubtDocsInfo() {
      // This returns the live shared table rather than a copy. Callers iterating it are not
      // protected by gDocsDupeOrInDoubtSync.
      return gDocsDupeOrInDoubt;
  }

  /**
  * This method is  used to clear the Hashtable which holds information
  * about possible duplicate documents and indoubt documents for all triggers
  *
  */
 public static void clearDupeOrInDoubtDocsStat() {
   synchronized (gDocsDupeOrInDoubtSync) {
       gDocsDupeOrInDoubt.clear();
    }
 }

 /**
  * This method is  used to clear the Hashtable which holds information
  * about possible duplicate documents and indoubt documents for particular trigger
  *
  */
 public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName) {
   synchronized (gDocsDupeOrInDoubtSync) {
     gDocsDupeOrInDoubt.remove(triggerName);
   }
 }

/*
 Clear the system errors counts

 */
  public static synchronized void clearSysErrors()
  {
    gUnknownErrs = 0;
    gServiceErrs = 0;
  }

/*
  Add an unknown exception to the system error count
 */
  public static synchronized void addUnknownError()
  {
    gUnknownErrs++;
  }

/*
   Add a service exception to the system error count
 */
  public static synchronized void addServiceError()
  {
    gServiceErrs++;
  }

  public static synchronized void addServiceError(NSName se)
  {
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        ss.addServiceError();
      }
    }
    gServiceErrs++;
  }

  public static long getNumServiceErrors(NSName se) {
    long count = 0;
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        count = ss.getNumServiceErrors();
      }
    }
    return count;
  }

  public static synchronized void addTransientError(NSName se) {
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        ss.addTransientError();
      }
    }
  }

  public static long getNumTransientErrors(NSName se) {
    long count = 0;
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        count = ss.getNumTransientErrors();
      }
    }
    return count;
  }

  public static synchronized void addServiceRetries(NSName se) {
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        ss.addRetries();
      }
    }
  }

  public static long getNumServiceRetries(NSName se) {
    long count = 0;
    if (se != null) {
      ServiceStats ss = getServiceStats(se);
      if (ss != null) {
        count = ss.getRetries();
      }
    }
    return count;
  }


  public static long startSession() {
    return gSSNstats.start();
  }

  public static long startStatefulSession() {
    return gStatefulSSNstats.start();
  }

 public static long endSession(long ssnStart) {
    return gSSNstats.end(ssnStart);
  }

  public static long endStatefulSession(long ssnStart) {
    return gStatefulSSNstats.end(ssnStart);
  }

  /**
   * Services under wm.server. are left out of per-service stats but still count in the global run
   * stats.
   */
  public static long startInvoke(NSName svc) {
    if (!isServerService(svc))
      getServiceStats(svc).start();
    return gRUNstats.start();
  }

  /**
   * The global end is recorded first because its return value, the elapsed time, is what the
   * per-service stats record.
   */
  public static long endInvoke(NSName svc, long start) {
    long time = gRUNstats.end( start );
    if (!isServerService(svc))
      getServiceStats(svc).end(time);
    return time;
  }

  public static synchronized void cacheHit(NSName svc) {
    if(isServerService(svc))
      return;

    getServiceStats(svc).cacheHit();
  }

  public static synchronized void prefetch(NSName svc) {
    if(isServerService(svc))
      return;

    getServiceStats(svc).prefetch();
  }

  public static synchronized void addCacheEntry(NSName svc) {
    if(isServerService(svc))
      return;

    getServiceStats(svc).addCache();
  }

  public static synchronized void delCacheEntry(NSName svc) {
    if(isServerService(svc))
      return;

    getServiceStats(svc).delCache();
  }

  public static synchronized void clearCacheEntry(NSName svc) {
    if(isServerService(svc))
      return;

    getServiceStats(svc).clearCache();
  }

  public static synchronized void setCacheParams(NSName svc, boolean isCached, boolean isPrefetched) {
    if(isServerService(svc))
      return;

    ServiceStats ss = getServiceStats(svc);
    ss.setCached(isCached);
    ss.setPrefetched(isPrefetched);
  }

  /**
   * Lazily creates one ServiceStats per service name. putIfAbsent ensures that concurrent first
   * calls all end up with the single instance that won the race, so no counts are lost on a
   * discarded copy. This means any lookup, including the read-only getters, registers the service.
   */
  private static ServiceStats getServiceStats(NSName svc) {
     ServiceStats ss = svcs.get(svc);
     if(null == ss) {
      ss = new ServiceStats(svc, System.currentTimeMillis());
      ServiceStats alreadyCached = svcs.putIfAbsent(svc, ss);
      if (null != alreadyCached) {
        // another thread registered a new ServiceStats and beat us
        // to that punch; return the older one
        ss = alreadyCached;
      }
    }
    return ss;
  }

  private static Enumeration getAllServiceStats() {
    return svcs.elements();
  }

  public static long getCulmulativeRunTime(NSName svc)
  {
    ServiceStats ss = getServiceStats(svc);
    return(ss.getCulmulativeRunTime());
  }

  public static long getPerProtocolCulmulativeRunTime(NSName svc, int protocolId) {

    ServiceStats ss = getServiceStats(svc);
    return(ss.getPerProtocolCulmulativeRunTime(protocolId));
  }

  public static long getPerProtocolNumInvokes(NSName svc, int protocolId) {

    ServiceStats ss = getServiceStats(svc);
    return(ss.getPerProtocolNumInvokes(protocolId));
  }

  public static Values getStatValues() {
    return getStatValues(Locale.getDefault());
  }

  public static Values getStatValues(Locale locale) {

    if (locale == null)
      locale = Locale.getDefault();

    ResourceBundle Bundle;

    Bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.stats.resources.StatisticsResourceBundle", locale);

    String UPTIME_DAYS_FORMAT = Bundle.getString("UptimeFormatDays");
    String UPTIME_DAY_FORMAT = Bundle.getString("UptimeFormatDay");
    String UPTIME_NODAY_FORMAT = Bundle.getString("UptimeFormatNoDay");

    // Time passed since the last server start/restart.
    long st = System.currentTimeMillis() - startTime.getTime();

    Object[] upInfo = new Object[4];

    long day = st / (1000 * 60 * 60 * 24);
    st -= (day * 1000 * 60 * 60 * 24);
    long hr = st / (1000 * 60 * 60);
    st -= (hr * 1000 * 60 * 60);
    long min = st / (1000 * 60);
    st -= (min * 1000 * 60);
    long sec = st / 1000;

    upInfo[0] = day;
    upInfo[1] = hr;
    upInfo[2] = min;
    upInfo[3] = sec;

    Values v = new Values();

    v.put("startTime", dateFormat.format(startTime));

    String pattern = null;

    if (day > 1) {
      pattern = UPTIME_DAYS_FORMAT;
    } else if (day > 0) {
      pattern = UPTIME_DAY_FORMAT;
    } else {
      pattern = UPTIME_NODAY_FORMAT;
    }
    v.put("uptime", MessageFormat.format(pattern, upInfo));

    // The chart scale is the largest of the current total heap and every hourly peak, with a floor
    // of 1000 KB. The floor keeps percentages bounded when the heap is tiny. If reading the
    // runtime fails, only the hourly peaks count.
    long memSliceMaxMax = 0;

    try {
      long totalMem = (runtime.totalMemory() / 1024);
      long freeMem = (runtime.freeMemory() / 1024);
      long usedMem = totalMem - freeMem;
      long maxMem = (runtime.maxMemory() / 1024);
      long freeMemPer = 0, usedMemPer = 0;

      if (totalMem > 0) {
        freeMemPer = 100 * freeMem / totalMem;
        usedMemPer = 100 - freeMemPer;
      }

      v.put("maxMem", maxMem);
      v.put("totalMem", totalMem);
      v.put("freeMem", freeMem);
      v.put("usedMem", usedMem);
      v.put("freeMemPer", freeMemPer);
      v.put("usedMemPer", usedMemPer);

      memSliceMaxMax = totalMem;
    } catch(Exception e) {
    }

    Values mem = new Values();
    int i, j;

    for ( i = 0; i < 24; i++ ) {
      if ( memSliceMax[i] > memSliceMaxMax )
        memSliceMaxMax = memSliceMax[i];
    }


    if (memSliceMaxMax < 1000)
      memSliceMaxMax = 1000;
    // Starts at memSlicePos, the slot that was just cleared and is the oldest, and walks forward
    // around the ring. Keys therefore run from "24" for the oldest hour down to "1" for the most
    // recent.
    j = memSlicePos;
    for ( i = 0; i < 24; i++ ) {
      Values sub = new Values();

      // An empty or cleared hour is shown as 1 percent with actual 0, so the chart still draws a
      // minimal bar.
      if ( memSlice[j] == 0 ) {
        sub.put("percent", "1");
        sub.put("actual", "0");
      }
      else {
        // For example, a 512000 KB hourly average on a 1024000 KB scale gives 50 percent.
        long percent = (memSlice[j] * 100 / memSliceMaxMax);
        sub.put("percent", (int)percent);
        sub.put("actual", memSlice[j]);
      }
      mem.put(24-i + "", sub);
      j++;
      if ( j >= 24 ) j -= 24;
    }

    // Get number of sessions from StateManager.  We want
    // to make sure that the stats we display are consistent
    // with an external view.
    long conn = getTotalSessions();
    long connMax = gSSNstats.getMaxRunning();
    if ( connMax < conn )
      connMax = conn;

    int ssnUsed = getLicensedSessions();
    int ssnPeak = LicenseManager.getPeak();
    if ( ssnPeak < ssnUsed )
      ssnPeak = ssnUsed;

    v.put("memArray", mem);
    v.put("memArrayMax", (int)memSliceMaxMax);

    v.put("svrT", gRUNstats.getRunning());
    v.put("svrTMax", gRUNstats.getMaxRunning());

    v.put("sysT", curVMThreads);
    v.put("sysTMax", maxVMThreads);

    v.put("conn", conn);
    v.put("connMax", connMax);
    v.put("connAvg", gSSNstats.getAverageTime());

    v.put("reqTotal", gRUNstats.getTotalEvents());
    v.put("reqAvg", gRUNstats.getAverageTime());
    v.put("reqTotAvg", gRUNstats.getAverageTime());

    v.put("newReqPM", gSrpm);
    v.put("endReqPM", gErpm);

    v.put("errSvc", gServiceErrs);
    v.put("errSys", gUnknownErrs);

    v.put("svcRate", gSvcRate);

    v.put("ssnUsed", ssnUsed );
    v.put("ssnPeak", ssnPeak );
    v.put("ssnMax", KeyInfo.getLicenses());

    v.put("connStatefulSessionsCurrent", gStatefulSSNstats.getRunning());

    v.put("connStatefulSessionsPeak", gStatefulSSNstats.getMaxRunning());
    v.put("connStatefulSessionsLimit", SessionManager.getStatefulSessionMax());

    return v;
  }

  public static Values getSvcStatValues(boolean cachedOnly) {
    Values out = new Values();
    Vector v = new Vector();

    Enumeration e = getAllServiceStats();
    while(e.hasMoreElements()) {
      ServiceStats s = (ServiceStats)e.nextElement();
      if (cachedOnly && !s.isCached())
        continue;

      long lastAccess =
        s.run.getLastEvent();

	  long sAccessTotal =
        s.run.getTotalEvents();

	  long cHitTotal =
        s.cacheHit.getTotalEvents();

      // The hit ratio is a percentage of run events, and it is 0 when the service never ran.
      // Because checkPoint resets ServiceStats, these totals may cover only the current interval.
      long hitRatio = div(cHitTotal * 100, sAccessTotal);

      Values x = new Values();

      x.put("name", s.svc.toString().toUpperCase());

      x.put("ifc", s.svc.getInterfaceName());
      x.put("svc", s.svc.getNodeName());

      x.put("isCached", s.isCached() ? "Y" : "N");
      x.put("isPrefetched", s.isPrefetched() ? "Y" : "N");

      x.put("sAccessLast", toDate(lastAccess));
      x.put("sAccessTotal", toLong(sAccessTotal));
      x.put("sRunning", toLong(s.run.getRunning()));

      x.put("cHitLast", toDate(s.cacheHit.getLastEvent()));
      x.put("cHitTotal", toLong(cHitTotal));
      x.put("cHitRatio", toLong(hitRatio));
      x.put("cEntries", toLong(s.cache.getRunning()));
      x.put("cExpires", toLong(s.cache.getEnded()));

      x.put("cPrefetchLast", toDate(s.prefetch.getLastEvent()));
      x.put("cPrefetchTotal", toLong(s.prefetch.getTotalEvents()));
      x.put("cPrefetched", toLong(s.prefetch.getEnded()));

      v.addElement(x);
    }

    int i = v.size();
    if (i > 0) {
      Values[] va = new Values[i];
      v.copyInto(va);
      // Values is cast through Object to Sortable[]. This only works if Values implements
      // Sortable, and otherwise it fails with a ClassCastException at this line.
      QuickSort.sort((Sortable[]) (Object) va);
      out.put("SvcStats", va);
    }

    // The option offered is the opposite of the current view, so it acts as a toggle.
    if (cachedOnly) {
      out.put("option", "all");
      out.put("optionMsg", "Show All Services");
    } else {
      out.put("option", "cached");
      out.put("optionMsg", "Show Cached Services Only");
    }

    return out;
  }

  private static long div(long l1, long l2) {
    // avoid divide by zero
    if(l2 == 0)
      return 0;
    return l1 / l2;
  }

  /**
   * Zero and negative values are rendered as an HTML non-breaking space, so table cells in the
   * admin page are not left blank.
   */
  private static String toLong(long l) {
    return l > 0 ? Long.toString(l) : "&nbsp;";
  }

  private static String toDate(long l) {
    if(l > 0)
      return DateTimeDT.convertDate(new Date(l), Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"), null, InvokeState.getCurrentLocale());
    return "&nbsp;";
  }

  /**
   * Checks whether the service is one of the built-in wm.server.* services.
   * @param service  ND service name.
   * @return true    If the service is a built-in one.
   */
  private static boolean isServerService(NSName service)
  {
    // don't collect stats for wm.server.* services
    if (service.getInterfaceName().toString().startsWith("wm.server.", 0))
      return true;

    return false;
  }

  // add a leading '0' if the number is a single digit (0 - 9)

  private static String Begin0(long num)
  {
    // get the number as a string
    return num < 10 ? "0"+Long.toString(num) : Long.toString(num);
  }

  public static long getFreeMem() {
    return (runtime.freeMemory()/1024);
  }

  public static long getTotalMem() {
    return (runtime.totalMemory()/1024);
  }

  public static long getMaxMem() {
    return (runtime.maxMemory()/1024);
  }

  public static long getNumThreads() {
    return (curVMThreads);
  }

  public static long getConns() {
    return (gSSNstats.getRunning());
  }

  public static long getConnsStateful() {
    return (gStatefulSSNstats.getRunning());
  }

  public static long getReqBeg() {
    return (gSrpm);
  }

  public static long getReqEnd() {
    return (gErpm);
  }

  public static long getServiceThreadsCount() {
    return (gRUNstats.getRunning());
  }

  /**
   * Each field is written in the fixed-width form that LogWriter produces, in the same order as
   * the header from setLog. Counts are narrowed to short, so values above 32767 wrap.
   */
  public static void oldStatLogger(Values in) {
    if (logFile != null) {
      try {
        sb.setLength(0);
        sb.append(LogWriter.longToChars(runtime.totalMemory())); sb.append(' ');
        sb.append(LogWriter.longToChars(runtime.freeMemory())); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("sysT"))); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("sysTMax"))); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("conn"))); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("connMax"))); sb.append(' ');
        sb.append(LogWriter.intToChars(in.getInt("connAvg"))); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("svrT"))); sb.append(' ');
        sb.append(LogWriter.shortToChars((short)in.getInt("svrTMax"))); sb.append(' ');
        sb.append(LogWriter.intToChars(in.getInt("reqAvg"))); sb.append(' ');
        sb.append(LogWriter.intToChars(in.getInt("newReqPM"))); sb.append(' ');
        sb.append(LogWriter.intToChars(in.getInt("endReqPM")));
        sb.append(nl);
        logFile.write(sb.toString());
        logFile.flush();
      }
      catch (IOException e) {
        Server.logError(e);
      }
    }
  }

  /**
   * This method gets the value to be published as total
   * number of sessions. It first gets this count from
   * EventStats and then compare with count obtained from
   * StateManager.
   *
   * @return  long     total number of sessions.
   */
  private static long getTotalSessions()
  {
      //Gets the total number of sessions from EventStats.
      long totalSessions = gSSNstats.getRunning();

      try
      {
          //Gets the total number of sessions from StateManager.
          long existingSessions = getTotalSessionsFromStateManager();

          //Failed to get the count from StateManager, return
          //the value from EventStats.
          if(existingSessions == -1)
          {
              return totalSessions;
          }
          else
          {
              /**
               * Sync EventStats with StateManager if required.
               * If the value from EventStats is higher than the
               * one from StateManager, update the stat and return
               * back the value from StateManager. Else update the
               * stats from StateManager.
               */
              if(totalSessions > existingSessions)
              {
                  long diff = totalSessions - existingSessions;

                  for(long i = 0l; i < diff; i++)
                  {
                      endSession(System.currentTimeMillis());
                  }

                  totalSessions = existingSessions;
              }
              else if(totalSessions < existingSessions)
              {
                  long diff = existingSessions - totalSessions;

                  for(long i = 0l; i < diff; i++)
                  {
                      startSession();
                  }

                  totalSessions = existingSessions;
              }
          }
      }
      catch(Throwable t)
      {
          totalSessions = gSSNstats.getRunning();
      }

      return totalSessions;
  }

  /**
   * This method returns the total number of sessions in StateManager.
   *
   * @return  long     Number of sessions in StateManager.
   *          -1       If fail to get the session count.
   *
   * @see Statistics.getTotalSessions().
   */
  private static long getTotalSessionsFromStateManager()
  {
      long existingSessions = 0l;

      try
      {
          Enumeration e = StateManager.getSessionIDs();

          while(e.hasMoreElements())
          {
              existingSessions++;
              e.nextElement();
          }
      }
      catch(Throwable t)
      {
          // The value -1 tells the caller that enumeration failed, so it keeps its own count
          // rather than trusting a partial one.
          existingSessions = -1l;
      }

      return existingSessions;
  }

  /**
   * This method gets the value to be published as number of
   * licensed sessions. It first gets this count from LicenseManager
   * and then compare with count obtained from StateManager.
   *
   * @return  int     Number of licensed sessions.
   */
  private static int getLicensedSessions()
  {
      //Gets the total number of licensed sessions.
      // from LicenseManager.
      int licensedSessions = LicenseManager.getUsed();

      try
      {
          int existingSessions = getLicensedSessionsFromStateManager();

          //Failed to get the count, return the one from LicenseManager.
          if(existingSessions == -1)
          {
              return licensedSessions;
          }
          else
          {
              /**
               * Sync the count obtained from LicenseManager.
               * If the one from LicenseManager is higher than the
               * one from StateManager, update the stat and return
               * back the value from StateManager. Else update the
               * stats from StateManager.
               */
              if(licensedSessions > existingSessions)
              {
                  int diff = licensedSessions - existingSessions;

                  for(int i = 0; i < diff; i++)
                  {
                      LicenseManager.releaseSeat();
                  }

                  licensedSessions = existingSessions;
              }
              else if(licensedSessions < existingSessions)
              {
                  int diff = existingSessions - licensedSessions;

                  for(int i = 0; i < diff; i++)
                  {
                      LicenseManager.addSeat();
                  }

                  licensedSessions = existingSessions;
              }
          }
      }
      catch(Throwable t)
      {
          licensedSessions = LicenseManager.getUsed();
      }

      return licensedSessions;
  }

  /**
   * This method returns the total number of licensed
   * sessions from StateManager.
   *
   * @return  int     Number of licensed sessions.
   *          -1      If fails to get the count.
   *
   * @see Statistics.getLicensedSessions().
   */
  private static int getLicensedSessionsFromStateManager()
  {
      int existingSessions = 0;

      try
      {
          Enumeration e = StateManager.getSessionIDs();

          while(e.hasMoreElements())
          {
              String ssnid = (String)e.nextElement();

              if(ssnid != null)
              {
                  Session next = StateManager.getSession(ssnid);

                  if(next != null)
                  {
                      User user = next.getUser();

                      // Sessions whose user is an administrator are excluded from the licensed
                      // count. Sessions with no user are counted.
                      if(user != null && (user == null || user.isAdministrator()))
                      {
                          continue;
                      }
                      else
                      {
                          existingSessions++;
                      }
                  }
              }
          }
      }
      catch(Throwable t)
      {
          existingSessions = -1;
      }

      return existingSessions;
  }

}
