package com.wm.app.b2b.server;

import com.talrero.sc.caching.IWmCache;
import com.talrero.sc.caching.IWmCacheEntryEvent;
import com.talrero.sc.caching.IWmCacheEntryListener;
import com.talrero.sc.caching.WmCacheFactory;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SessionEndEvent;
import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.app.b2b.server.event.SessionExpireEvent;
import com.wm.app.b2b.server.event.SessionStartEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.TimedMap;
import com.wm.util.Values;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionManager implements Runnable {

	private static final String APP_NAME = "webMethods Integration Server";
	private static final String SSN_CACHE_NAME = "Session Store";
	private static final String TO_CACHE_NAME = "Session Timeouts";

	private final static int SAVED_SESS = 118;
	private final static int PURGED_SESS = 119;
	private final static int GOT_SESS = 120;

	private final static int STARTING_PURGE = 125;
	private final static int FINISHED_PURGE = 127;
	private final static int STILL_ACTIVE = 130;

	private final static int REMOVED_SESS = 140;

	private final static int CANT_SAVE_SESS = 154;
	private final static int CANT_FORMAT_SESS = 155;

	private final static int NEW_SESSCACHE = 158;

	private static final int MINUTE = 60 * 1000;

	private static final String SERVER_NAME_KEY = "OriginatingServer";

	private Hashtable<String, Session> contexts;
	private long timeout;

	private long clusterTimeout;
	
	private CronJob sweepSessionJob;

	private CronJob purgeSessionJob;

	private boolean gEnabled;

	private static IWmCache _sessionCache;

	private static IWmCache _timeoutCache;

	private static SessionManager gInstance = null;

	private boolean quiesced;

	private final TimedMap<String, String> _ids;

	private AtomicLong nextSessionThrottleLogTime;

	private final static long ONE_MINUTE = 60 * 1000L;

	private boolean isStatefulSessionThrottleEnabled;

	public static SessionManager create() throws Exception {
		if (gInstance == null) {
			try {
				gInstance = new SessionManager();
			} catch (Exception e) {
				gInstance = null;
				throw e;
			}
		}
		return gInstance;
	}

	private SessionManager() throws Exception {
		contexts = new Hashtable<String, Session>(53);
		timeout = 600000;
		quiesced = false;
		clusterTimeout = (60 * 60000);
		nextSessionThrottleLogTime = new AtomicLong(System.currentTimeMillis());
		_ids = new TimedMap<String, String>();
		// Mappings from old to new session IDs expire after one hour, after which findSession
		// returns null for the old ID.
		_ids.setMaxTime(1000 * 60 * 60);	// keep ID mappings for 60 minutes

		// Runs this before initializing Cache so that "isDisabled" will return 'true'
		try {
			if (ClusterManager.isClusterAware()) {
				String ssnCacheName = ClusterManager.getCacheNameForCluster(SSN_CACHE_NAME);
				String timeoutCacheName = ClusterManager.getCacheNameForCluster(TO_CACHE_NAME);
				openSharedSessionStore(ssnCacheName, timeoutCacheName);
			}
		} catch (Exception e) {
			setEnabled(false);
			throw e;
		}
		
		init();
		scheduleSessionSweeper();
		// Converts the property from minutes to milliseconds; the default of 60 gives 3600000 ms.
		clusterTimeout = (MINUTE * Integer.getInteger("watt.server.cluster.SessTimeout", 60));
		scheduleClusteredSessionSweeper();
		setEnabled(true);
	}

	private void init() {

		String warningStr = Config.getProperty("25", "watt.server.session.stateful.warning");
		if (warningStr == null || warningStr.trim().length() == 0) {
			warningStr = "25";
		}
		this.isStatefulSessionThrottleEnabled = Config.getBooleanProperty(true, "watt.server.session.stateful.enableLimit");
	}

	public void scheduleClusteredSessionSweeper() {

		if (ClusterManager.isCurrentlyClustered()) {

			String purgeJobName = "Remove Expired Cluster Sesions";

			//First get handle to the scheduled task and if present cancel it.
			CronJob[] jobs = Scheduler.getTaskList();
			// Any existing job with the same name causes this instance's current job to be
			// cancelled before a new one is scheduled, so rescheduling never leaves two running.
			for (int i = 0; i < jobs.length; i++) {
				if (purgeJobName.equals(jobs[i].getName())) {
					Scheduler.cancelTask(purgeSessionJob);
				}
			}
			long freq = (MINUTE * Integer.getInteger("watt.server.cluster.purgeSessions", 5));
			// The first run is one interval from now; the default of 5 minutes gives 300000 ms.
			this.purgeSessionJob = new CronJob(purgeJobName, new PurgeSessionJob(), System.currentTimeMillis() + freq, freq);
			Scheduler.scheduleTask(purgeSessionJob);
		}
	}

	final class PurgeSessionJob implements Runnable {

		public PurgeSessionJob() {
		}

		@Override
		public void run() {
			try {
				JournalLogger.logDebugPlus(4, STARTING_PURGE, 33);
				int count = SessionManager.this.removeExpiredSessions();
				JournalLogger.logDebugPlus(4, FINISHED_PURGE, 33, Integer.valueOf(count));
			} catch (Exception e) {
				// Someone may have managed to remove the session before we could
				// do something about it.
				// As result, we may get exception. Ingore that.
			}
		}

	}

	 final class SessionListener implements IWmCacheEntryListener
	 {

		 SessionListener() {

		 }

		 @Override
		 public void entryDeleted(IWmCacheEntryEvent evt)
		 {
			 String ssnid = (String) evt.getKey();

			 // May be false if the session has expired and has not been refreshed since; doesn't really
			 // matter.  deleteContext() will do nothing for a non-existent session context.
			 deleteContext(ssnid);
		 }

		@Override
		public void entryInserted(IWmCacheEntryEvent evt) {
			// No-op
		}

		@Override
		public void entryUpdated(IWmCacheEntryEvent evt) {
			// Events for updates this node wrote itself are skipped by matching the originating
			// server name that cacheSession stamps into every entry.
			Values ssnVals = (Values) evt.getNewValue();

			// Get the name of the server on which the session was last touched.
			String originatingServer = ssnVals.getString(SERVER_NAME_KEY);
			if ((originatingServer != null) && originatingServer.equals(ClusterManager.getNodeName())) {
				return;
			}

			Session ssn = null;
			try {
				// sessionFromValues returns null for an expired entry; refreshSession then
				// dereferences it, and the resulting exception is caught here and not logged,
				// because ssn is still null.
				ssn = sessionFromValues(ssnVals); // will be null if expired
				refreshSession(ssn);
			} catch (Exception e) {
				if (ssn != null) {
					Object[] args = { ssn.getSessionID(), e.getMessage() };
					JournalLogger.logError(CANT_FORMAT_SESS, 33, args);
				}
			}
		}
	 }

	private boolean cacheSession(Session sess) {
		if (this.isDisabled() || (sess == null) || (sess.getUser() == null))
			return false;

		if (_sessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}

		try {
			// The version is bumped before serialising, so other nodes can use isMoreCurrent to
			// tell that this copy is newer than the one they hold.
			sess.incrVersion();

			// add a record to the cache hashtable
			SessionValues ssnVals = new SessionValues(sess);
			Values vals = ssnVals.getValuesPreCoded();
			
			// If Session has a remote connection we need to use an IData object to put it into the cache
			//
			if (vals.containsKey("$rcSession")) {
				remoteConnectionToIData(vals);
			}
			
			// Marks this node as the writer so that its own listener ignores the update event.
			vals.put(SERVER_NAME_KEY, ClusterManager.getNodeName());
			String ssnid = sess.getSessionID();
			_sessionCache.put(ssnid, vals);
			// Put the session into the timeout cache for permanent removal from timeout at t+timeout
			_timeoutCache.put(ssnid, System.currentTimeMillis() + clusterTimeout);
			JournalLogger.logDebugPlus(5, SAVED_SESS, 33, sess.getSessionID());
			return true;
		} catch (Exception e) {
			Object[] args = { sess.getSessionID(), e.getMessage() };
			JournalLogger.logError(CANT_SAVE_SESS, 33, args);
			return false;
		}
	}

	private Session getCachedSession(String sessionId) {
		if (this.isDisabled() || (sessionId == null))
			return null;

		if (_sessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}

		Values val = (Values) _sessionCache.get(sessionId);
		Session ssn = null;
		try {
			ssn = sessionFromValues(val);
			if (ssn != null) {
				JournalLogger.logDebugPlus(5, GOT_SESS, 33, sessionId);
			}

			return ssn;
		} catch (Exception e) {
			Object[] args = { sessionId, e.getMessage() };
			JournalLogger.logError(CANT_FORMAT_SESS, 33, args);
			return null;
		}
	}

	private Session sessionFromValues(Values val) throws Exception {
		if (val == null)
			return null;

		//If Session has a remote connection we need to restore connection from an IData object
		if (val.containsKey("$rcSession")) {
			idataToRemoteConnection(val);
		}
		SessionValues sessVals = new SessionValues(val);
		if (sessVals.hasTimedOut()) {
			return null;
		}

		Session retSess = sessVals.getSession();
		retSess.clearModified();
		return retSess;
	}
	
	private void remoteConnectionToIData(Values val) throws Exception {
		RemoteConnection rc = null;
		Values rcVals = val.getValues("$rcSession");
		Enumeration<String> e = rcVals.keys();
		// Only the first alias found in $rcSession is converted; any others are left as they are.
		if (e.hasMoreElements()) {
			String alias = e.nextElement();
			rc = (RemoteConnection)rcVals.get(alias);
		}
		if (rc != null) {
			IData data = rc.getIData();
			val.put("$rcSession", data);
		}
	}

	private void idataToRemoteConnection(Values val) {
		Values data = val.getValues("$rcSession");
		RemoteConnection rc = new RemoteConnection();
		rc.setIData(data.copy());
		val.put("$rcSession",rc);
	}

	public boolean openSharedSessionStore(String ssnCacheName, String toCacheName) throws Exception {
		// The shared caches are static and can be opened only once; closeSessionStore resets only
		// the session cache field.
		if (_sessionCache != null) {
			throw new IllegalStateException("Session cache has already been created.  Cannot recreate.");
		}

		try {

			if (ClusterManager.isClusterAware()) {

				// Attempt to create/open the session store.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				_sessionCache = WmCacheFactory.createDistributedCache(APP_NAME, ssnCacheName, loader);

				// Attempt to create/open the session timeout store.
				_timeoutCache = WmCacheFactory.createDistributedCache(APP_NAME, toCacheName, loader);

				JournalLogger.logDebugPlus(5, NEW_SESSCACHE, 33);
				_sessionCache.addCacheEntryListener(new SessionListener(), new SessionListenerFilter());
			}
		} catch (Exception e) {
			throw e;
		}
		return !isDisabled();
	}

	public void closeSessionStore() {
		if (isDisabled()) {
			return;
		}

		if (_sessionCache != null) {
			_sessionCache.release();
			_sessionCache = null;
		}

		// Clearing the singleton lets a later create() build a new manager.
		gInstance = null;
		setEnabled(false);
	}

	public boolean isSessionStoreAvailable() {
		boolean available = false;

		if (ClusterManager.isCurrentlyClustered()) {
			available = _sessionCache.isAvailable();
		}
		return available;
	}

	public int removeExpiredSessions() throws Exception {
		int count = 0;

		if (ClusterManager.isCurrentlyClustered()) {

			// Iterate over session timeouts.  For expired timeouts, remove
			// the session timeout and the session.
			
			// Note that we must avoid calling any methods that would result in automatically
			// loading the session back into this node int he case where the local context version
			// is out-of-date with its distributed cached counterpart.
			//
			Set entries = _timeoutCache.getEntries();
			Iterator iter = entries.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String ssnid = (String) entry.getKey();
				// Each timeout entry holds an absolute expiry time (put time plus clusterTimeout),
				// so an entry is purged once the current time reaches it.
				if ((Long) entry.getValue() <= System.currentTimeMillis()) {
					// The entry is removed through the iterator before the cache removals, so the
					// walk can continue past it.
					iter.remove();
					_sessionCache.remove(ssnid);
					_timeoutCache.remove(ssnid);
					JournalLogger.logDebugPlus(5, PURGED_SESS, 33, ssnid);
					count++;
				} else {
					JournalLogger.logDebugPlus(5, STILL_ACTIVE, 33, ssnid);
				}
			}
		}
		return count;
	}

	private boolean isDisabled() {
		return !gEnabled;
	}

	private void setEnabled(boolean val) {
		gEnabled = val;
	}

	/*
	 * Shut down the puge job and close the cache.
	 */
	public void shutdown() {
		if (purgeSessionJob != null) {
			try {
				Scheduler.cancelTask(purgeSessionJob);
			} catch (Exception e) {
			}
		}
		
		//cancel sweeperjob
		Scheduler.cancelTask(sweepSessionJob);
				
		closeSessionStore();
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long tm) {
		// The argument is taken in minutes and stored in milliseconds, so 10 becomes 600000. The
		// sweeper interval follows the session timeout.
		timeout = tm * 60000;
		if (sweepSessionJob != null) {
			sweepSessionJob.setInterval(timeout);
		}
	}

	public void setQuiesced(boolean b) {
		quiesced = b;
	}

	public boolean isQuiesced() {
		return quiesced;
	}

	public int getNumContexts() {
		return contexts.size();
	}

	public Session getSession(String ssnid) {
		if (ssnid == null || ssnid.length() == 0) {
			return null;
		}
		Session session = contexts.get(ssnid);
		// A session missing locally is loaded from the shared cache when clustered. The restored
		// session is counted again for a license seat, statistics and the start audit entry, just
		// as a new one is.
		if (session == null && ClusterManager.isCurrentlyClustered()) {
			session = getCachedSession(ssnid);
			if (session != null) {
				session.setRestored(true);
				contexts.put(ssnid, session);
				User user = session.getUser();
				if ((user == null) || (user != null && !user.isAdministrator())) {
					LicenseManager.addSeat();
				}
				beginStatsForContext(ssnid, session.getName());
				session.update();
			}
		}
		return session;
	}

	public Enumeration<String> getSessionIDs() {
		return contexts.keys();
	}

	public boolean isIdle() {
		boolean idle = true;
		UGClass adminGroup = UserManager.getGroup("Administrators");
		for (Enumeration<String> e = contexts.keys(); e.hasMoreElements();) {
			String ssnid = e.nextElement();
			Session next = contexts.get(ssnid);
			User user = next.getUser();
			// The server is idle unless some non-administrator session has a positive timeout.
			if (!adminGroup.hasMember(user) && next.getTimeout() > 0) {
				idle = false;
				break;
			}
		}
		return idle;
	}

	/**
	 * Schedules a job to remove expired sessions from the pool.
	 */
	public void scheduleSessionSweeper() {
		String sweeperName = "Session Sweeper";
		// first get handle to the scheduled task
		// and if present cancel it.
		CronJob[] jobs = Scheduler.getTaskList();
		for (int i = 0; i < jobs.length; i++) {
			if (sweeperName.equals(jobs[i].getName())) {
				Scheduler.cancelTask(sweepSessionJob);
			}
		}
		// schedule the task
		try {
			// If the property is missing or not a number, the exception is swallowed and the
			// existing timeout of 600000 ms (10 minutes) is kept.
			long tmout = Long.valueOf(Config.getProperty("watt.server.clientTimeout")).longValue();
			this.setTimeout(tmout);
		} catch (Exception e) {
			// not changing interval length
		}
		// The sweeper is first scheduled at time 0, so it is already due when scheduled, then
		// repeats at the timeout interval.
		sweepSessionJob = new CronJob(sweeperName, this, 0, timeout);
		Scheduler.scheduleTask(sweepSessionJob);
	}

	public void run() {
		// Remove expired sessions
		for (Enumeration<String> e = contexts.keys(); e.hasMoreElements();) {
			String ssnid = e.nextElement();

			Session next = contexts.get(ssnid);
			if (next != null) {
				long last = next.getLast();
				long tmout = next.getTimeout();
				String username = null;
				User user = next.getUser();
				if (user != null) {
					username = user.getName();
				}

				// A timeout of 0 or less means the session never expires here. When clustered, the
				// session is written to the cache before the local delete so that other nodes
				// still see its last state.
				if ((tmout > 0) && ((System.currentTimeMillis() - last) >= tmout)) {

					AuditLogManager.sessionLog(64, ssnid, username, next.getName(), next.getCalls(), next.getAge());
					// fire event session.log
					if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionExpireEvent")) {
						SessionExpireEvent exevent = new SessionExpireEvent(ssnid, next.getCalls(), next.getAge());
						EventManager.sendEvent(exevent);
					}
					if(ClusterManager.isCurrentlyClustered()) {
						Session ssn=next;
						cacheSession(ssn);
					}
					
					deleteContext(ssnid);
				}
			}
		}
	}

	public boolean isCurrent(String ssnid) {
		if (ssnid == null || ssnid.length() == 0) {
			return false;
		}
		return contexts.containsKey(ssnid);
	}

	private Session refreshSession(Session cachedSsn) {
		Session localSsn = contexts.get(cachedSsn.getSessionID());
		// A cached copy replaces the local one only when a local context already exists and the
		// cached copy has a newer version; sessions unknown to this node are never added here.
		if ((localSsn != null) && (cachedSsn != null) && cachedSsn.isMoreCurrent(localSsn)) {
			localSsn = cachedSsn;
			contexts.put(localSsn.getSessionID(), localSsn);
		}
		return localSsn;
	}

	public void saveSession(Session session) {
		if (ClusterManager.isCurrentlyClustered()) {
			cacheSession(session);
		}
	}

	public void saveSession(String ssnid) {
		if (ClusterManager.isCurrentlyClustered()) {
			Session sess = contexts.get(ssnid);
			if (sess != null) {
				cacheSession(sess);
			}
		}
	}

	/**
	 * See also Session.java
	 */
	public Session findSession(String oldSsnID) {
		if (oldSsnID == null)
			return null;
		String newSsnID = _ids.get(oldSsnID);
		if (newSsnID == null)
			return null;
		Session context = contexts.get(newSsnID);
		return context;
	}

	public void mapSessionIDs(String oldSsnID, String newSsnID) {
		_ids.put(oldSsnID, newSsnID);
	}

	public Session createContext(String name) {
		return createContext(this.timeout, name, null);
	}

	public Session createContext(String name, Socket socket, String clientAuth) {
		return createContext(this.timeout, name, null, socket, clientAuth);
	}

	public Session createContext(String name, User sessionUser) {
		return createContext(this.timeout, name, sessionUser);
	}

	public Session createContext(long timeout, String name) {
		return createContext(timeout, name, null);
	}

	public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth) {
		User user = (sessionUser != null) ? sessionUser : InvokeState.getCurrentUser();
		if (user == null) {
			user = UserManager.getUser(null);
		}
		// if user is not an administrator, check license.
		if (!user.isAdministrator()) {
			if (isQuiesced()) {
				JournalLogger.logCritical(57, 14);
				return null;
			} else {
				if (!LicenseManager.addSeat()) {
					JournalLogger.logCritical(58, 14);
					return null;
				}
			}
		}

		String ssnid = UUID.generate();
		Session newContext = new Session(ssnid, timeout, name, socket, clientAuth);
		newContext.setUser(user);
		contexts.put(ssnid, newContext);

		Statistics.startSession();
		AuditLogManager.sessionLog(1, ssnid, user.getName(), name, 0, 0);
		// fire event session.log
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionStartEvent")) {
			SessionStartEvent sevent = new SessionStartEvent(ssnid, user.toString(), name);
			EventManager.sendEvent(sevent);
		}
		// make ssn current
		InvokeState.setCurrentSession(newContext);

		// A new context is written to the shared cache straight away, so other nodes can find it
		// under its ID.
		if (ClusterManager.isCurrentlyClustered()) {
			cacheSession(newContext);
		}
		return newContext;
	}

	public Session createContext(long timeout, String name, User sessionUser) {
		return createContext(timeout, name, sessionUser, null, null);
	}

	public void deleteContext(String ssnid) {
		if (ssnid == null) {
			return;
		}

		Session sess = contexts.get(ssnid);

		// sessions with a timeout of '0' are not
		// managed
		if ((sess == null) || (sess.getTimeout() == 0)) {
			return;
		}

		Session deletedSess = contexts.remove(ssnid);

		EventManager.sendEvent(new SessionEvent(sess, 3));

		// If another thread removed the session between the get and the remove, the seat release,
		// statistics and audit steps are skipped, so they run once per session.
		if (deletedSess == null) {
			return;
		}

		JournalLogger.logDebugPlus(5, REMOVED_SESS, 33, ssnid);

		// release license.
		User user = sess.getUser();
		// Administrator sessions never took a seat in createContext, so only non-administrator
		// sessions release one.
		if ((user == null) || (user != null && !user.isAdministrator())) {
			LicenseManager.releaseSeat();
		}

		try {
			sess.requestReauthentication();
		} catch (IOException ioe) {
			JournalLogger.log(9998, 33, ioe);
		}

		// update statistics.
		Statistics.endSession(sess.getStart().getTime());
		// only release the stateful session we have already started in the
		// invoke service
		if (sess.isStateful() && !sess.isDiagnostic()) {
			Statistics.endStatefulSession(sess.getStart().getTime());
		}
		// record audit log
		String username = null;
		if (user != null) {
			username = user.getName();
		}
		AuditLogManager.sessionLog(2, ssnid, username, sess.getName(), sess.getCalls(), sess.getAge());
		// fire event session.log
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionEndEvent")) {
			SessionEndEvent eevent = new SessionEndEvent(sess, ssnid, sess.getCalls(), sess.getAge());
			EventManager.sendEvent(eevent);
		}
	}

	public void killContext(String ssnid) {
		this.deleteContext(ssnid);
		if (SessionManager._sessionCache != null) {
			SessionManager._sessionCache.remove(ssnid);
			SessionManager._timeoutCache.remove(ssnid);
		}
	}

	private void beginStatsForContext(String ssnid, String sessionName) {
		User user = InvokeState.getCurrentUser();
		if (user == null) {
			user = UserManager.getUser(null);
		}
		// update statistics.
		Statistics.startSession();
		AuditLogManager.sessionLog(1, ssnid, user.getName(), sessionName, 0, 0);
		// fire event session.log
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionStartEvent")) {
			SessionStartEvent sevent = new SessionStartEvent(ssnid, user.getName(), sessionName);
			EventManager.sendEvent(sevent);
		}
	}

	/**
	 * Return the integer value of watt.server.session.stateful.warning
	 */
	private int getStatefulSessionWarningPercentage() {
		return Integer.getInteger("watt.server.session.stateful.warning", 25);
	}

	/**
	 * Return the long value of the warning level of stateful session used to throttle client requests. The return value is equal to
	 * the max sessions our license allows, or the value of "watt.server.session.stateful.max", less the amount equal to the
	 * percentage value of "watt.server.session.stateful.warning". E.g., if error level
	 * (watt.server.session.stateful.warning) is set to allow for no more 75% usage (25% remaining) of the allowed sessions (max via
	 * license, or via watt.server.session.stateful.max) then this method will return 75% of the allowed session. If the error level
	 * is 0 then the warning level is the max = 100% of allowed session would be warned and therefore throttled.
	 */
	private long getStatefulSessionWarning() {
		long max = getStatefulSessionMax();
		float percentage = (float) getStatefulSessionWarningPercentage() / (float) 100;
		// Warning level is max minus the warning percentage of max, rounded. With max 100 and the
		// default 25 this gives 75; with percentage 0 it equals max, so warnings start only at the
		// hard limit.
		return Math.round(max - (max * percentage));
	}

	/*
	 * The max number of stateful sessions allowed by our license or (optionally) the value of the JVM property
	 * "watt.server.session.stateful.max" if set.
	 */
	public static long getStatefulSessionMax() {
		long limit = Long.getLong("watt.server.session.stateful.max", 0L);
		boolean limitEnabled = Boolean.getBoolean("watt.server.session.stateful.enableLimit");

		// The property value is used only when it is non-zero and the enableLimit system property
		// is true; otherwise the licensed count is the ceiling. Boolean.getBoolean defaults to
		// false when the property is absent.
		if (limit == 0L || !limitEnabled) {
			limit = KeyInfo.getLicenses();
		}

		return limit;
	}

	/**
	 * If the service as described by its service descriptor is expected to behave as a stateful session check to see if a new
	 * session should be started or not. Throws AccessException when there are too many active stateful sessions and we can't accept
	 * a new session.
	 */
	public void validateNumberOfStatefulSessions(boolean serviceIsStateful) throws AccessException {
		if (!serviceIsStateful) {
			return;
		}

		long runningStatefulSessions = com.wm.app.b2b.server.stats.Statistics.getConnsStateful();
		boolean statefulThrottleEnabled = Config.getBooleanProperty(true, "watt.server.session.stateful.enableLimit");
		if(statefulThrottleEnabled) {
			
			long warningLevel = getStatefulSessionWarning();

			if (runningStatefulSessions >= warningLevel) {

				// One slot is subtracted for the request being admitted, so with max 100 and 99
				// running this reports 0 left; negative results are clamped to 0.
				long availableSessions = getStatefulSessionMax() - runningStatefulSessions - 1;
				if (availableSessions < 0) {
					availableSessions = 0;
				}

				Object[] args = { 100 - getStatefulSessionWarningPercentage(), availableSessions };

				// Log at DEBUG5 level too, if the DEBUG5 level is enabled so we
				// can see every request warning count if we want.
				if (JournalLogger.isLogEnabled(12, 5)) {
					JournalLogger.log(27, 12, 5, args);

				} else {
					// Log the error at either ERROR(critical) or WARN(error)
					// depending on how many stateful sessions are left. map
					// 1,0 to
					// the levels 1 (critical) and 2 (error)
					int logLevel = availableSessions < 1 ? 1 : 2;

					// Don't log the error too often. Log at the requested
					// level only once per minute. Otherwise for every request a
					// log entry would be inserted into the journal.log.
					long currentTime = System.currentTimeMillis();

					// At most one log entry per minute at ERROR or WARN level. The check and the
					// set are separate steps, so two threads passing together may each log once.
					if (currentTime > nextSessionThrottleLogTime.get()) {
						nextSessionThrottleLogTime.set(currentTime + ONE_MINUTE);
						JournalLogger.log(27, 12, logLevel, args);
					}
				}
			}
		}

		// This hard check runs whether or not the throttle is enabled, so reaching the max always
		// rejects the request, even when no warning was logged.
		if (runningStatefulSessions >= getStatefulSessionMax()) {
			JournalLogger.log(26, 12, 5);
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "");
		}
	}
}
