/*
 * Pools JCA ManagedConnections made by a ManagedConnectionFactory and tracks them in a
 * ConnectionPoolEntryDB. getConnection loops on getAvailConnection, which matches idle entries,
 * evicts one idle entry when the pool is full, grows by the increment size and tops up to the
 * minimum; if none is obtained the caller waits on a latched semaphore. In pooled mode each
 * release posts the latch to wake one waiter. resetPool and invalidateConnection move in-use
 * connections to a dead list, so their later release destroys them. A daemon thread drops idle
 * connections above the minimum once they pass the expire time, and the state runs STARTING,
 * ENABLED, STOPPING, DISABLED through init and close.
 */
package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class WmConnectionPool
{
	/**
	 * Starts at 1 and setMaxConnections only ever raises it, so a configured maximum of 0 still
	 * leaves 1.
	 */
	private int _maxConns = 1;
	private int _minConns = 0;
	/**
	 * Upper bound on how many idle candidates are passed to matchManagedConnections; 0 passes them
	 * all.
	 */
	private int _selectionSize = 0;
	private int _incrementSize = 1;
	/**
	 * Expire and block times are in milliseconds, as both are compared with
	 * System.currentTimeMillis differences; after init 0 means the feature is off.
	 */
	private int _expireTime = 0;
	private int _blockTimeout = 0;
	private boolean _pooleable;

	private ConnectionPoolEntryDB _db;

	private final WmConnectionLogger _logger;

	/**
	 * Connections dropped from the entry db while still in use; releasing one destroys it instead
	 * of returning it.
	 */
	private Vector _deadConnections = new Vector();

	/**
	 * getAvailConnection resets it when no connection could be had, and each pooled release posts
	 * it, so waiters in getConnection wake up after a release.
	 */
	private LatchedSemaphore _latch = new LatchedSemaphore(true);

	private ConnectionTimeoutMgr _timeoutMgr = null;

	private ManagedConnectionFactory _mcf;

	private int _state;
	public static final int POOL_STARTING = 0;
	public static final int POOL_ENABLED = 1;
	public static final int POOL_STOPPING = 2;
	public static final int POOL_DISABLED = 3;

	/**
	 * _hits counts connections handed out, _misses each failed attempt and each threshold
	 * rejection, _resets each resetPool call.
	 */
	int _hits, _misses, _resets;

	/**
	 * _waitingRequest counts calls currently inside getConnection; _thresholdWaiting is the limit
	 * for waiting plus busy, enforced only when _thresholdEnabled.
	 */
	int _waitingRequest 	= 0;
	int _thresholdWaiting 	= 0;
	boolean _thresholdEnabled  = false;

	public WmConnectionPool(
			ConnectionManagerProperties props,
			ManagedConnectionFactory mcf,
			ConnectionRequestInfo cri,
			Subject subject,
			WmConnectionLogger logger
			)
			throws ResourceException
	{
		_logger = logger;
		init(
			props.getInitialPoolSize(),
			props.getMaximumPoolSize(),
			props.getMaxSelectionSize(),
			props.getExpireTimeout(),
			props.getBlockingTimeout(),
			props.isPoolable(),
			props.getPoolIncrementSize(),
			mcf,
			cri,
			subject
			);
	}

	/**
	 * Only writes when the global pool debug flag is on; the thread is shown by its hashCode.
	 */
	private void logDebug(String message, boolean poolStats)
	{
		if(WmConnectionLogger.getConnectionPoolDebug())
		{
			if(poolStats)
			{
				WmConnectionLogger.log(message + " Pool Name : " + _logger.getPoolName() + ". Pool Stats : " + getPoolStatsForLogging() + " [Th : " + Thread.currentThread().hashCode()+ "]");
			}
			else
			{
				WmConnectionLogger.log(message + " Pool Name : " + _logger.getPoolName() + ". [Th : " + Thread.currentThread().hashCode()+ "]");
			}
		}
	}

	private void init(
			int minconns,
			int maxconns,
			int selectionsize,
			int expiretime,
			int blockTimeout,
			boolean pooleable,
			int incrementSize,
			ManagedConnectionFactory mcf,
			ConnectionRequestInfo cri,
			Subject subject
			)
			throws ResourceException
	{
		_state = POOL_STARTING;
		_db = new ConnectionPoolEntryDB(_logger.getPoolName());

		logDebug(" Initializing Connection Pool.", false);

		// Min and max are applied only to a poolable pool; a non-poolable one keeps max 1 and min
		// 0.
		if (pooleable)
		{
			setMaxConnections(maxconns);
			setMinConnections(minconns);
		}

		_expireTime = expiretime;
		_selectionSize = selectionsize;
		_blockTimeout = blockTimeout;

		// -1 disables the timeout (0 internally); a configured 0 becomes the smallest timeout
		if (_blockTimeout == 0)
			_blockTimeout = 1;
		else if (_blockTimeout == -1)
			_blockTimeout = 0;

		// Same mapping as the block timeout: -1 turns expiry off and 0 becomes 1 ms.
		if (_expireTime == 0)
			_expireTime = 1;
		else if (_expireTime == -1)
			_expireTime = 0;

		_mcf = mcf;
		_incrementSize = incrementSize;
		_pooleable = pooleable;

		_misses = 0;
		_hits = 0;
		_waitingRequest = 0;
		int twr = 0;
		// The property defaults to "0"; a negative or unparseable value also falls back to 0,
		// which disables the threshold.
		String s = Config.getProperty("0", "watt.server.jca.connectionPool.thresholdWaitingRequest");
		try {
			twr = Integer.parseInt(s);
			if( twr < 0)
				twr = 0;
		}
		catch (Exception e) {
			twr = 0;
		}
		if( twr > 0)
			_thresholdEnabled = true;
		else
			_thresholdEnabled = false;
		// Example: max 10 and a property of 50 give 10 + (int)(10 * 1.5) = 25 waiting-plus-busy
		// requests before rejection.
		_thresholdWaiting = 10 + (int)( ((float)_maxConns) * (1 + twr / 100.0f));

		// Runs after the -1 and 0 mapping, so -1 passes but a value such as -5 stays negative and
		// raises error 114.
		validateProps();

		// Pre-creates the minimum with the constructor's subject and request info; a factory
		// exception propagates and leaves the state at STARTING.
		if ((_minConns > 0) && _pooleable)
		{
			for (int i = 0; i < _minConns; i++)
			{
				ManagedConnection mc = _mcf.createManagedConnection(
						subject,
						cri
						);

				_db.addPoolEntry(subject,cri,mc);
			}
		}

		// Without pre-created connections the timeout thread is started lazily by checkTimeoutMgr
		// once a connection is handed out.
		if ((_minConns > 0) && _pooleable)
			initTimeoutMgr();

		_logger.log(200, 3, new String[] { _logger.getPoolName() });
		_state = POOL_ENABLED;

		logDebug(" Initialized Connection Pool ", true);
	}

	private void validateProps()
	throws ResourceException
	{
		if ((_maxConns < 0) ||
			(_minConns < 0) ||
			(_incrementSize < 0))
		{
			throw WmConnectionLogger.genResourceException(113, new String[] {_logger.getPoolName()});
		}
		if ((_expireTime < 0) ||
			(_blockTimeout < 0))
		{
			throw WmConnectionLogger.genResourceException(114, new String[] {_logger.getPoolName()});
		}
		if ((_minConns > _maxConns) && (_maxConns != 0))
			throw WmConnectionLogger.genResourceException(115, new String[] {_logger.getPoolName()});

		if (_mcf == null)
			throw WmConnectionLogger.genResourceException(116, new String[] {_logger.getPoolName()});
	}

	public int getMaxConnections()
	{
		return _maxConns;
	}

	/**
	 * Only raises the limit; a smaller value is ignored.
	 */
	public void setMaxConnections(int m)
	{
		if (m > _maxConns)
			_maxConns = m;

	}

	/**
	 * Only raises the minimum; a smaller value is ignored.
	 */
	public void setMinConnections(int m)
	{
		if (m > _minConns)
		{
			_minConns = m;
		}

	}

	public int getMinConnections()
	{
		return _minConns;
	}

	public int getExpireTime()
	{
		return _expireTime;
	}

	public int getBlockTimout()
	{
		return _blockTimeout;
	}

	public int size()
	{
		return _db.getEntryCount();
	}
	
	/**
	 * The threshold check runs before the monitor is taken and counts this call in
	 * _waitingRequest. Example: threshold 25, 5 waiting including this one and 21 busy gives 26 >
	 * 25, so error 120 is thrown at once.
	 */
	public ManagedConnection getConnection(Subject subject,ConnectionRequestInfo cri)
	throws ResourceException
	{
		logDebug(" Request for getting connection from Pool. ", true);

		try
		{
			_waitingRequest++;
			if(_pooleable && _thresholdEnabled)
			{
				if( (_waitingRequest + getBusyConnections()) > _thresholdWaiting )
				{
					_misses++;
					logDebug(" Number of waiting requests exceeded threshold waiting limit.", true);
					throw WmConnectionLogger.genResourceException(120, new String[] {String.valueOf(_waitingRequest), _logger.getPoolName()});
				}
			}

			ManagedConnection conn = null;
			// Fixes the start of the block deadline, so repeated waits share one total budget.
			long requestTime = System.currentTimeMillis();
			synchronized (this)
			{
				for (;;)
				{
					conn = getAvailConnection(subject,cri);
					if (conn != null)
						break;

					_misses++;
					_logger.log(203, 8, new String[]{WmConnectionLogger.getPartitionName(cri), _logger.getPoolName()});
					try
					{
						long executionTime = System.currentTimeMillis();
						// Example: block timeout 5000 and 2000 ms already spent gives a 3000 ms
						// wait; once 5000 has passed, error 107 is thrown before waiting. With the
						// timeout off, 0 is passed as the wait.
						int _realBlockTimeout = _blockTimeout;
						if (_blockTimeout != 0)
						{
							if ((executionTime - requestTime) >= _blockTimeout)
								throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});

							_realBlockTimeout = _blockTimeout - (int)(executionTime - requestTime);
						}
						// The wait happens inside synchronized(this), so other getConnection
						// callers queue on the monitor, while releaseConnection, which locks only
						// _db, can still post.
						_latch.semWait(_realBlockTimeout);
						// An unsignaled latch after the wait means the time ran out; an interrupt
						// is reported as the same timeout error.
						if (!_latch.isSignaled())
							throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});
					}
					catch(InterruptedException ix)
					{
						throw WmConnectionLogger.genResourceException(107, new String[] {_logger.getPoolName()});
					}
				}

				_logger.log(204, 8,
							new String[]
							{
								WmConnectionLogger.getConnectionName(conn),
								WmConnectionLogger.getPartitionName(cri),
								_logger.getPoolName()
							 }
						);
				_hits++;
			}
			// releaseConnection unregisters a freshly built listener for the same pool and
			// connection unless told not to.
			LifecycleListener listener =  new JCALifecycleListener(this,conn);
			LifecycleManager.registerLifecycleListener(listener);
			return conn;
		}
		finally
		{
			// Runs on success, rejection and timeout alike, undoing the increment made above.
			if( _waitingRequest > 0 )
				_waitingRequest--;
		}
	}

	public void releaseConnection(ManagedConnection conn, boolean close)
	throws ResourceException
	{
		releaseConnection(conn, close, true);
	}

	public void releaseConnection(ManagedConnection conn, boolean close, boolean handleLifecycle)
	throws ResourceException
	{
		if(conn != null)
			logDebug(" Releasing Connection (" + conn.hashCode() + ") to the Pool. ", true);
		else
			logDebug(" Releasing Null Connection to the Pool. ", true);

		if ( handleLifecycle )
		{
			LifecycleListener listener =  new JCALifecycleListener(this,conn);
			LifecycleManager.unregisterLifecycleListener(listener);
		}

		// A non-pooled connection is destroyed outright and the latch is not posted.
		if (!_pooleable)
		{
			destroyConnection(conn);
		}
		else
		{
		// A connection dropped by resetPool or invalidateConnection is not in the entry db any
		// more, so it is destroyed rather than marked available.
		if (_deadConnections.contains(conn))
		{
			_deadConnections.remove(conn);
			_latch.semPost();
			destroyConnection(conn);
		}
		else
		{
			synchronized(_db)
			{
				_db.markAvailable(conn);

				// A close request or a pool no longer enabled destroys the connection; otherwise
				// it is cleaned up. Either way one waiter is woken.
				if( close || _state != POOL_ENABLED )
				{
					removeAvailableConnection(conn);
					_latch.semPost();
				}
				else
				{
					// cleanup keeps the physical connection and leaves it in the db as available
					// for the next match.
					conn.cleanup();
					_logger.log(205, 8, new String[] {WmConnectionLogger.getConnectionName(conn), _logger.getPoolName()});
					_latch.semPost();
				}
			}
		}
		}

		// A non-forced close waits for busy connections; the last release brings a stopping pool
		// to DISABLED.
		if( _state == POOL_STOPPING && _db.getEntryCount() == 0 && _deadConnections.size() == 0)
			_state = POOL_DISABLED;

		logDebug(" Pool state = " + _state + " after releasing connection to the pool. ", true);
	}

	void resetPool(ManagedConnection requestor)
	{
		logDebug(" Resetting pool. ", true);
		// A non-null connection the db does not track is only logged; a null requestor still
		// resets the pool.
		if( !_db.contains(requestor) && (requestor != null) )
		{
			_logger.log(208, 8, new String[] { WmConnectionLogger.getConnectionName(requestor) });
			return;
		}

		synchronized (_db)
		{
			// Idle connections are destroyed; busy ones move to the dead list and the db is
			// emptied, so later requests build fresh connections.
			removeAllAvailableConnections();

			int whatsLeft = _db.getEntryCount();
			if (whatsLeft > 0)
			{
				_deadConnections.addAll(_db.getAllConnections());
				_db.reset();
			}
			_resets++;
			_logger.log(202, 5, new String[] { _logger.getPoolName() });
		}
	}

	void invalidateConnection(ManagedConnection connection)
	{
		if(connection != null)
			logDebug(" Invalidating connection : " + connection.hashCode(), true);

		// Untracked connections are ignored. A tracked one is added to the dead list even if the
		// forced removal throws.
		if(!_db.contains(connection))
			return;

		try
		{
			_db.removePoolEntryForced(connection);
		}
		catch(Throwable t)
		{
			_logger.reportError(t, 101, new String[] { WmConnectionLogger.getConnectionName(connection) });
		}

		_deadConnections.add(connection);

		_logger.log(209, 8, new String[] { WmConnectionLogger.getConnectionName(connection)});
	}

	public void close(boolean force)
	throws ResourceException
	{
		logDebug(" Closing the pool. Present State : " + _state, true);

		// Only an enabled pool can be closed; further calls return at once.
		if (_state != POOL_ENABLED)
			return;

		synchronized(_db)
		{
			_state = POOL_STOPPING;

			if (_timeoutMgr != null)
				_timeoutMgr.shutdown();

			// Without force, busy connections stay tracked and the state stays STOPPING until
			// their releases empty the db.
			removeAllAvailableConnections();

			if (force)
			{
				// A forced close destroys busy connections too, without adding them to the dead
				// list.
				int size = _db.getEntryCount();
				if (size > 0)
				{
					ManagedConnection[] killList = new ManagedConnection[size];
					killList = (ManagedConnection[])_db.getAllConnections().toArray(killList);
					for (int i = 0; i < killList.length; i++)
					{
						try
						{
							_db.removePoolEntryForced(killList[i]);
						}
						catch (Throwable t)
						{
							_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
						}
						try
						{
							killList[i].destroy();
							_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName() });

						}
						 catch (Throwable t)
						{
							_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
						}
					}
				}
			}
			if( _db.getEntryCount() == 0)
				_state = POOL_DISABLED;

			_logger.log(201, 3, new String[] { _logger.getPoolName() });
			logDebug(" State at the end of close call : " + _state, true);
		}
	}


	private void removeAllAvailableConnections()
	{
		logDebug(" Removing all available connections. State of the Pool : " + _state, true);

		boolean destroyErrorLogged = false;
		synchronized(_db)
		{
			// The kill array is sized from the available count and filled from the db; removal
			// errors are each reported, but only the first destroy failure per call.
			int size = _db.getAvailableCount();
			if (size > 0)
			{
				ManagedConnection[] killList = new ManagedConnection[size];
				killList = (ManagedConnection[])_db.getAvailableConnections(0,0L).toArray(killList);
				for (int i = 0; i < killList.length; i++)
				{
					try
					{
						_db.removePoolEntry(killList[i]);
					}
					catch (Throwable t)
					{
						_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
					}
					try
					{
						killList[i].destroy();
						_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName() });
					}
					 catch (Throwable t)
					{
						if (!destroyErrorLogged)
						{
							_logger.reportError(t, 117, new String[] { WmConnectionLogger.getConnectionName(killList[i]) });
							destroyErrorLogged = true;
						}
					}

				}
			}
		}
	}

	private void removeAvailableConnection(ManagedConnection conn)
	{
		if(conn != null)
			logDebug(" Removing connection : " + conn.hashCode(), true);

		// Failures are reported, not thrown, so callers such as the timeout thread carry on.
		try
		{
			_db.removePoolEntry(conn);
			destroyConnection(conn);
		}
		catch (Throwable t)
		{
			_logger.reportError(t, 117, new String[] {WmConnectionLogger.getConnectionName(conn)});
		}
	}

	private ManagedConnection getAvailConnection(Subject subject,ConnectionRequestInfo cri)
	throws ResourceException
	{
		logDebug(" Request for getting available connection. Present pool state : " + _state, true);

		ManagedConnection mc = null;

		if (_state != POOL_ENABLED)
		{
			throw  WmConnectionLogger.genResourceException(118,
				new String[] {_logger.getPoolName()});
		}

		// A non-pooled request builds a new connection each time and never records it in the db.
		if (!_pooleable)
		{
			mc = _mcf.createManagedConnection(subject,cri);
			if( mc != null )
				checkTimeoutMgr();
			return mc;
		}

		synchronized(_db)
		{

			List candidates = _db.getAvailableConnections(subject,cri);
			int listSize = candidates.size();
			if (listSize > 0)
			{
				// Example: 8 idle candidates and selection size 3 pass only the first 3 to the
				// factory's matcher.
				if (listSize > _selectionSize)
				{
					if(_selectionSize > 0)
						candidates = candidates.subList(0,_selectionSize);
				}

				mc = _mcf.matchManagedConnections(new HashSet(candidates),subject,cri);
			}

			if (mc == null)
			{

					// Fills with generic connections, made with null request info, up to the
					// minimum less one increment. Example: min 10, increment 2 and 5 entries
					// creates 3 more, leaving room for the increment below.
					while (_db.getEntryCount() < (_minConns - _incrementSize))
				{
					if (createConnection(subject,null) == null)
					{
						break;
					}
				}

				// A full pool gives up one idle connection to make room for a matching one
				if (_db.getEntryCount() == _maxConns)
				{
					List killable = _db.getAvailableConnections(1,0L);
					if (killable.size() > 0)
					{
						ManagedConnection killMe = (ManagedConnection)killable.get(0);
						_db.removePoolEntry(killMe);
						destroyConnection(killMe);
					}
				}

				// Grows by up to the increment with the request's own info; mc ends as the last
				// one made and the others stay idle. Example: increment 3, 8 entries, max 10
				// creates 2.
				if (_db.getEntryCount() < _maxConns)
				{
					for (int i=0; i < _incrementSize; i++)
					{
						if (_db.getEntryCount() < _maxConns)
							mc = createConnection(subject,cri);
					}
				}
			}

			// Tops the pool back up to the minimum, for instance after the eviction above.
			while (_db.getEntryCount() < _minConns)
			{
				if (createConnection(subject,null) == null)
				{
					break;
				}
			}

			// Resetting the latch on failure makes the caller's next semWait block until a release
			// posts.
			if (mc != null)
				_db.markBusy(mc);
			else
				_latch.semReset();
		}

		if (mc != null)
			checkTimeoutMgr();

		return mc;
	}

	/**
	 * The new connection is recorded in the db before it is returned; on failure a partly built
	 * one is destroyed and the exception rethrown.
	 */
	private ManagedConnection createConnection(Subject subject,ConnectionRequestInfo cri)
	throws ResourceException
	{
		logDebug(" Request for creating connection. Present pool state : " + _state, true);
		ManagedConnection fillConn = null;
		try
		{
			fillConn = _mcf.createManagedConnection(subject,cri);

			_db.addPoolEntry(subject,cri,fillConn);
			_logger.log(206, 8, new String[] {WmConnectionLogger.getConnectionName(fillConn),
							WmConnectionLogger.getPartitionName(cri), _logger.getPoolName()});
			return fillConn;
		}
		catch (Throwable t)
		{
			_logger.reportError(t, 119, new String[] {_logger.getPoolName()});

			if (fillConn != null)
			{
				try
				{
					fillConn.destroy();
					fillConn = null;
				}
				catch (Throwable t2)
				{}
			}
			if (t instanceof ResourceException)
				throw (ResourceException)t;
			throw (RuntimeException)t;
		}
	}

	/**
	 * A destroy failure becomes error 117, with the cause linked when it is an Exception.
	 */
	private void destroyConnection(ManagedConnection conn)
	throws ResourceException
	{
		logDebug(" Destroying connection. Present pool state : " + _state, true);

		try
		{
			conn.destroy();
			_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(conn), _logger.getPoolName() });
		}
		catch (Throwable ex)
		{
			ResourceException rex = WmConnectionLogger.genResourceException(
											117,
											new String[] { WmConnectionLogger.getConnectionName(conn) });

			if (ex instanceof Exception)
				rex.setLinkedException((Exception)ex);

			throw rex;
		}
	}

	/**
	 * Does nothing when expiry is off, and restarts the thread if the previous one has ended.
	 */
	private void checkTimeoutMgr()
	{
		if (_expireTime == 0)
			return;

		if (_timeoutMgr != null && _timeoutMgr.isAlive())
			return;

		initTimeoutMgr();
	}

	private void initTimeoutMgr()
	{
		_timeoutMgr = new ConnectionTimeoutMgr();
		_timeoutMgr.setDaemon(true);
		_timeoutMgr.start();
	}

	/**
	 * Wakes every 1.2 times the expire time, or at once on shutdown. Example: expire 60000 ms
	 * gives a 72000 ms interval.
	 */
	class ConnectionTimeoutMgr extends Thread
	{
		private int _interval = 0;
		private boolean _running = true;

		public ConnectionTimeoutMgr()
		{
			setIntervalTime();
		}

		/**
		 * Clears the loop flag and notifies the monitor so a pending wait ends early.
		 */
		public void shutdown()
		{
			_running = false;
			synchronized (_timeoutMgr)
			{
				_timeoutMgr.notify();
			}
		}

		public void setIntervalTime()
		{

			if (_expireTime > 0)
				_interval = _expireTime + (_expireTime / 5);
		}

		public void run()
		{
			if (_expireTime == 0)
				return;
			while (_running)
			{
				synchronized (_timeoutMgr)
				{
					try
					{
						_timeoutMgr.wait(_interval);
					}
					catch (InterruptedException ie) {};
				}

				synchronized(_db)
				{
					// Asks the entry db for at most the connections above the minimum, against a
					// cutoff of now less the expire time. Example: 12 entries and min 8 allow 4
					// removals; the lock on _db keeps getAvailConnection out meanwhile.
					int extraConnCount = size() - _minConns;

					if (extraConnCount > 0)
					{
						long cutoffTime = System.currentTimeMillis() - _expireTime;
						List expiredConnList = _db.getAvailableConnections(extraConnCount, cutoffTime);
						int expiredConnCount = expiredConnList.size();

						if (expiredConnCount > 0)
						{
							for (int i=0; i < expiredConnCount; i++)
							{
								ManagedConnection mc = (ManagedConnection)expiredConnList.get(i);
								try
								{
									removeAvailableConnection(mc);
								}
								catch (Throwable t)
								{
									_logger.reportError(t, 117,
											new String[] { WmConnectionLogger.getConnectionName(mc) });
								}
							}
						}
					}
				}

				if (_expireTime == 0)
					break;
			}
		}
	}

	/**
	 * Values are reported as strings, with busy counted as tracked entries minus available ones.
	 */
	public IData getStats()
	{
		Object[][] stats = { {"Hits",      Integer.toString(_hits)},
		                     {"Misses",    Integer.toString(_misses)},
		                     {"BusyConnections",   Integer.toString(getBusyConnections())},
		                     {"AvailConnections",   Integer.toString(getAvailConnections())},
		                     {"NumberOfConnections", Integer.toString(size())},
		                     {"ResetCount", Integer.toString(_resets)},
		                     {"DeadConnections", Integer.toString(_deadConnections.size())}};
		IData idt = IDataFactory.create(stats);
		return idt;
	}

	private String getPoolStatsForLogging()
	{
		String stats =  new StringBuilder().append("BusyConnections = ")
										   .append(getBusyConnections()).append(", ")
										   .append("AvailConnections = ")
										   .append(getAvailConnections()).append(", ")
		                                   .append("TotalNumberOfConnections = ")
		                                   .append(size()).append(", ")
		                                   .append("DeadConnections = ")
		                                   .append(_deadConnections.size()).append(", ")
		                                   .append("ThresholdEnabled = ")
		                                   .append(_thresholdEnabled).append(", ")
		                                   .append("NumberOfWaitingRequests = ")
		                                   .append(_waitingRequest).append(", ")
		                                   .append("ThreshHoldWaitingLimit = ")
		                                   .append(_thresholdWaiting)
		                                   .toString();
		return stats;
	}

	public int getState()
	{
		return _state;
	}

	public long getHits()
	{
		return (long)_hits;
	}

	public long getMisses()
	{
		return (long)_misses;
	}

	/**
	 * Busy means tracked but not available; dead connections are not counted.
	 */
	public int getBusyConnections()
	{
		return (_db.getEntryCount() - _db.getAvailableCount());
	}

	public int getAvailConnections()
	{
		return _db.getAvailableCount();
	}

	public int getTotalConnections()
	{
		return size();
	}
}
