package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.BasisSQLException;
import com.wm.util.sync.LatchedSemaphore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Implements the IJDBCConnPoolMgr interface
  */
public class JDBCConnPoolMgr
	implements IJDBCConnPoolMgr
{
	// Instance members
	private ConnectionTimeoutMgr _timeoutMgr = null;
	private ExpiredConnectionCloseMgr _expiredConnectionCloseMgr = null;
	private int _interval = 10000;			// split the defined idle time to some number of intervals 
	private LatchedSemaphore _state = new LatchedSemaphore();
	private Hashtable _pools = new Hashtable();

	/**
	 * Create an instance. 
 	 *
	 */
	public JDBCConnPoolMgr()
	{
		// The manager starts stopped; every lookup that calls checkState blocks until start posts
		// the latch.
		stop();
		initTimeoutMgr();
		initExpiredConnectionCloseMgr();
	}

	/**
	 * Create a connection pool. 
 	 * <br>
	 * Create a connection pool for a specified driver setting, pool setting, and function setting.
	 *
	 * @param driverSetting	specifies a driver setting.
	 * @param poolSetting	specifies a connection pool.
	 * @param functionSetting	specifies a function setting.
	 * @param test				specifies whether a test connection is required.
	 *
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void createConnPool(IJDBCDriverConfig driverSetting, IJDBCConnPoolConfig poolSetting,
								IJDBCFunctionConfig functionSetting, boolean test )
		throws java.sql.SQLException
	{
		String name = functionSetting.getName();
		JDBCConnectionPool pool = null;	
		
		if ( test )  // if test then use the existing connection pool
		{
			// In test mode an existing pool is only borrowed from and returned to; its settings
			// are not replaced by the new ones.
			pool = (JDBCConnectionPool) _pools.get( name );  // if pool haven't been created yet, go through the rest of code to creat pool.
			if ( pool != null )  // if there is an existing connection pool, try testing connection using it
			{
				Connection conn = null;

				try 
				{
					conn = pool.getConnection();
				}
				finally
				{
					if ( conn != null )
						pool.releaseConnection( conn );
				}

				// The connection is handed back even when getConnection fails, and any
				// SQLException reaches the caller.
				return;  // return directly without start the pool
			}
		}

		synchronized ( _pools )
		{
			pool = new JDBCConnectionPool( (JDBCDriverConfig) driverSetting, 
										   (JDBCConnPoolConfig) poolSetting, 
										   (JDBCFunctionConfig) functionSetting, this );
	
			// A test pool is never registered, so it is invisible to lookups and to the background
			// managers, and is discarded below.
			if ( !test )
				_pools.put( name, pool );
	
			// The shared check interval only ever shrinks, down to the smallest positive idle
			// timeout seen; e.g. timeouts 60000 then 5000 leave it at 5000 for all pools.
			adjustInterval( poolSetting.getIdleTimeout() );
			// The background threads exit after close or an interrupt, so each pool creation
			// restarts any that are no longer alive.
			checkTimeoutMgr();
			checkExpiredConnectionCloseMgr();
			pool.start();
			pool.setDBVendor(); 
		}

		if ( ( test ) && ( pool != null ) )
		{
			// Waits at most the given time for one connection to prove the settings work, then
			// drops it rather than returning it to the pool.
			try
			{
				Connection testConn = pool.getConnection( 1 );
				pool.removeConnection(testConn);
			}
			finally
			{
				// Errors from the test connection still propagate, but this pool is closed first.
				pool.close( false, true );
			}
		}
	}

	/**
	 * Remove a connection pool.
 	 *
	 * @param alias	specifies the alias name of a connection pool
	 * 
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void removeConnPool( String alias )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{
			// Removed under the lock but closed outside it, so a slow close does not hold up other
			// lookups; close errors are ignored.
			pool = (IJDBCConnPool) _pools.remove( alias );
		}

		try
		{
			if ( pool != null )
				pool.close();
		}
		catch ( Exception e )
		{
			// not worry about the exception
		}
	}

	/**
	 * Remove all connection pools at once.
 	 *
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void removeAllConnPools()
		throws java.sql.SQLException
	{
		synchronized ( _pools )
		{
			Enumeration poolEnum = _pools.elements();
	
			while( poolEnum.hasMoreElements() )
			{
				IJDBCConnPool pool = (IJDBCConnPool) poolEnum.nextElement();
				
				try
				{
					// One failing pool must not stop the others from closing, so errors are
					// ignored per pool.
					pool.close();
				}
				catch ( Exception e )
				{
					// not worry about the exception
				}
			}
	
			_pools.clear();
		}
	}

	/**
	 * Start the connection pool.
 	 *
	 */
	public void start()
	{
		_state.semPost();
	}

	/**
	 * Stop the connection pool.
 	 *
	 */
	public void stop()
	{
		_state.semReset();
	}

	/**
	 * Check the connection pool's state.
 	 *
	 */
	private void checkState()
	{
		try
		{
			// Blocks until start has been called; an exception here is swallowed and the call
			// proceeds as if started.
			_state.semWait();
		}
		catch ( Exception e )
		{
			// not worry about the exception
		}
	}

	/**
	 * Check the alias name of connection pool.
 	 *
	 * @param alias	specifies the alias name.
	 * 
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	private void checkAlias( String alias )
		throws java.sql.SQLException
	{
		if ( alias == null )
			throw new BasisSQLException( "BAJ.0001.0006", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
	}

	/**
	 * Return a connection pool.
 	 *
	 * @return	the connection pool.
	 * 
	 * @exception Exception	thrown in cases of I/O errors.
	 */
	public IJDBCConnPool getConnPool( String alias )
		throws Exception
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		return pool;
	}

	/**
	 * Return a connection from a specified pool
 	 *
	 * @param alias	specifies the name of a connection pool.
	 * 
	 * @return	a database connection.
	 *
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public Connection getConnection( String alias )	
		throws java.sql.SQLException
	{
		Connection conn = null;
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}
 
		if ( pool != null )
			conn = pool.getConnection();

		return conn;
	}

	/**
	 * Return a connection from a specified pool
 	 *
	 * @param alias	specifies the name of a connection pool.
	 * @param time	specifies the time to wait for the connection.
	 * 
	 * @return	a database connection.
	 *
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public Connection getConnection( String alias, int time )
		throws java.sql.SQLException
	{
		Connection conn = null;
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
			conn = pool.getConnection( time );

		return conn;
	}

	/**
	 * Release a JDBC Connection from a specified connection pool.
 	 *
	 * @param alias	specifies the name of a connection pool.
	 * @param conn	the connection to be released.
	 * 
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void releaseConnection( String alias, Connection conn )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
		{
			pool.releaseConnection( conn );
		}
		else
		{
			throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
		}
	}

	/**
	 * Remove a JDBC Connection from a specified connection pool. 
  	 *
	 * @param alias	specifies the name of a connection pool.
	 * @param conn	the connection to be removed.
	 * 
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void removeConnection( String alias, Connection conn )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
		{
			pool.removeConnection( conn );
		}
		else
		{
			throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
		}
	}

	/**
     * Add a statement to the cache statement pool.
	 *
     * @param alias	specifies the name of a connection pool.
     * @param handle	specifies the handle name of statement.
 	 * @param conn	specifies the database connection.
	 * @param stmt	the statement to be added to the cache.
	 *
	 * @exception java.sql.SQLException	if an database I/O error occurs.
	 */
	public void addCacheStatement( String alias, String handle,
								   Connection conn, Statement stmt )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
		{
			pool.addCacheStatement( handle, conn, stmt );
		}
		else
		{
			throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
		}
	}
	
	/**
     * Retrieve a statement to the cache statement pool.
	 *
     * @param alias	specifies the name of a connection pool.
	 * @param handle	specifies the handle name of statement.
 	 * @param conn	specifies the database connection.
	 *
	 * @return				the statement in case of succeed in retrieving it from cache. 
	 *						Otherwise, it shall return a null value.
	 *
	 * @exception java.sql.SQLException	thrown in cases of database I/O errors. 
	 */
	public Statement getCacheStatement( String alias, String handle, Connection conn )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;
		Statement stmt = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
		{
			stmt = pool.getCacheStatement( handle, conn );
		}
		else
		{
			throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
		}

		return stmt;
	}

	/**
     * Remove a statement from the cache statement pool.
	 *
     * @param alias	specifies the name of a connection pool.
     * @param handle	specifies the handle name of statement.
	 *	
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void removeCacheStatement( String alias, String handle, Connection conn )
		throws java.sql.SQLException
	{
		IJDBCConnPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{ 
			pool = (IJDBCConnPool) _pools.get( alias );
		}

		if ( pool != null )
		{
			pool.removeCacheStatement( handle, conn );
		}
		else
		{
			throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );
		}
	}


	/**
	 * Close all connection pools and free up the instance.
	 *	
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void close()
		throws java.sql.SQLException
	{
		synchronized ( _pools )
		{
			Enumeration poolEnum = _pools.elements();
	
			while ( poolEnum.hasMoreElements() )
			{
				JDBCConnectionPool pool = (JDBCConnectionPool) poolEnum.nextElement();
				// Unlike removeAllConnPools, an exception here aborts the loop, leaving the
				// remaining pools open and the background threads running.
				pool.close();
			}
	
			_pools.clear();

			// Shutdown only clears a flag; the thread exits after its current wait ends, at most
			// one interval later. A second close throws NullPointerException because the fields
			// are null.
			_timeoutMgr.shutdown();
			_timeoutMgr = null;

			_expiredConnectionCloseMgr.shutdown();
			_expiredConnectionCloseMgr = null;
		}
	}


	//==========================================================================
	//		Private Methods
	//==========================================================================

	/**
	 * Adjust the interval according to the expired time.
	 *
	 * @param expireTime	the expired time.
	 */
	private void adjustInterval( int expireTime )
	{
		// Zero or negative timeouts are ignored so the wait below never becomes zero, which would
		// mean waiting without limit.
		if ( ( _interval > expireTime ) && ( expireTime > 0 ) )
		{
			_interval = expireTime;
		}
	}

	/**
	 * Reinitializes all connection pools.
	 *
	 * @exception SQLException	thrown when I/O error occurs.
	 */
	public void reinitAllPools()
		throws java.sql.SQLException
	{
		checkState();

		synchronized ( _pools )
		{
			Enumeration poolEnum = _pools.elements();

			while ( poolEnum.hasMoreElements() )
			{
				JDBCConnectionPool pool = (JDBCConnectionPool) poolEnum.nextElement();
				pool.reinitPool();
			}
		}
	}

	/**
	 * Reinitializes a specified connection pool.
	 *
	 * @param alias	specifies the name of a connection pool.
	 *
	 * @exception SQLException	thrown in cases of I/O errors.
	 */
	public void reinitPool( String alias )
		throws java.sql.SQLException
	{
		JDBCConnectionPool pool = null;

		checkState();
		checkAlias( alias );

		synchronized ( _pools )
		{
			pool = (JDBCConnectionPool) _pools.get( alias );

			if ( pool == null )
				throw new BasisSQLException( "BAJ.0001.0001", 
										"com.wm.app.jdbc.resources.JDBCMgrExcpMsgs", 
										new String[]{ alias } );

			pool.reinitPool();
		}
	}

	/**
	 * Check timeout manager.
	 */
	public void checkTimeoutMgr()
	{
		if ( ( _timeoutMgr != null ) && _timeoutMgr.isAlive() )
			return;
		else
			initTimeoutMgr();
	}

	/**
	 * Check ExpiredConnectionCloseMgr 
	 */
	public void checkExpiredConnectionCloseMgr()
	{
		if ( ( _expiredConnectionCloseMgr != null ) && _expiredConnectionCloseMgr.isAlive() )
			return;
		else
			initExpiredConnectionCloseMgr();
	}

	/**
	 * Initialize timeout manager.
	 */
	private void initTimeoutMgr()
	{
		_timeoutMgr = new ConnectionTimeoutMgr();
		_timeoutMgr.setDaemon( true );
		_timeoutMgr.start();
	}

	/**
	 * Initialize ExpiredConnectionCloseMgr.
	 */
	private void initExpiredConnectionCloseMgr()
	{
		_expiredConnectionCloseMgr = new ExpiredConnectionCloseMgr();
		_expiredConnectionCloseMgr.setDaemon( true );
		_expiredConnectionCloseMgr.start();
	}

	//==========================================================================
	//		Inner class JDBCPool Timeout Manager 
	//==========================================================================

	/**
	 * Inner class ConnectionTimeoutMgr
	 */
	class ConnectionTimeoutMgr
		extends Thread
	{
		/**
		 * Written by shutdown on another thread without volatile or a lock, so the loop may not
		 * see the change promptly.
		 */
		private boolean _state = true;

		public ConnectionTimeoutMgr()
		{
		}

		public void shutdown()
		{
			_state = false;
		}

		public void run()
		{
			while ( _state )
			{
				try
				{
					synchronized ( this )
					{
						try
						{
							// Waiting on this thread's own monitor acts as a sleep of the current
							// interval; nothing here calls notify, so each pass waits the full
							// time.
							wait( _interval );
						}
						catch ( InterruptedException e )
						{
							_state = false; // exit on interrupt
							break;
						}
					}

					// Holding the pools lock keeps pool creation and removal out while expiry
					// checks run, but delays every lookup for that time.
					synchronized ( _pools )
					{
						Enumeration poolEnum = _pools.elements();
	
						while ( poolEnum.hasMoreElements() )
						{
							JDBCConnectionPool entry = (JDBCConnectionPool) poolEnum.nextElement();
							entry.checkExpiredConnection();
						}
					}
				}
				catch ( Exception e )
				{
					// throws, skip to next
				}
			}
		}
	}


	//==========================================================================
	//		Inner class JDBCPool Expired Connection Close Manager
	//==========================================================================

	/**
	 * Inner class ExpiredConnectionCloseMgr .
	 */
	class ExpiredConnectionCloseMgr
		extends Thread
	{
		private boolean _state = true;

		public ExpiredConnectionCloseMgr()
		{
		}

		public void shutdown()
		{
			_state = false;
		}

		public void run()
		{
			while ( _state )
			{
				try
				{
					synchronized ( this )
					{
						try
						{
							wait( _interval );
						}
						catch ( InterruptedException e )
						{
							_state = false; // exit on interrupt
							break;
						}
					}

					// Iterated without the pools lock so closing expired connections does not
					// block lookups; Hashtable enumerations do not fail on concurrent change, but
					// a pool added or removed meanwhile may be missed or visited.
					Enumeration poolEnum = _pools.elements();

					while ( poolEnum.hasMoreElements() )
					{
						JDBCConnectionPool entry = (JDBCConnectionPool) poolEnum.nextElement();
						entry.closeExpiredConnection();
					}
				}
				catch ( Exception e )
				{
					// throws, skip to next
				}
			}
		}
	}
}
