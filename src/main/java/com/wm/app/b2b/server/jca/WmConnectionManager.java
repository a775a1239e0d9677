package com.wm.app.b2b.server.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The connection manager an adapter's connection factory calls: it keeps one WmConnectionPool
 * (made with its properties on the first request) and hands out connection handles of pooled
 * managed connections; a handle's close gives the connection back to the pool.
 */
public class WmConnectionManager implements ConnectionManager
{
	ConnectionManagerProperties _properties = new ConnectionManagerProperties();

	private WmConnectionLogger _logger = new WmConnectionLogger("WmConnectionManager");

	private WmConnectionPool _pool = null;

	/**
	 * call to get a Connection Manager
	 */
	static public ConnectionManager getInstance()
	{
		// Each call makes a new manager, and so a separate pool.
		return new WmConnectionManager();
	}

	WmConnectionManager()
	{
	}

	public void setProperties(ConnectionManagerProperties properties)
	{
		_properties = properties;
	}

	public ConnectionManagerProperties getProperties()
	{
		return _properties;
	}

	public void setPoolName(String name)
	{
		_logger.setPoolName(name);
	}

	public WmConnectionLogger getLogger()
	{
		return _logger;
	}

	public void setLogFile(String logFile)
		throws ResourceException
	{
		_logger.setLogFile(logFile);
	}

	/**
	 * The pool, once the first request has made it.
	 */
	public synchronized WmConnectionPool getPool()
	{
		return _pool;
	}

	private synchronized WmConnectionPool getPool(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
		throws ResourceException
	{
		// The first request's factory and info build the pool; later requests reuse it whatever
		// factory or info they pass.
		if (_pool == null)
		{
			_pool = new WmConnectionPool(_properties, mcf, info, null, _logger);
		}
		return _pool;
	}

	/**
	 * Takes a managed connection from the pool for the request.
	 */
	AllocManagedConnection allocateManagedConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
		throws ResourceException
	{
		WmConnectionPool pool = getPool(mcf, info);
		// No subject is passed, so the pool matches on request info alone.
		ManagedConnection mc = pool.getConnection(null, info);
		return new AllocManagedConnection(mc, pool, _logger);
	}

	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
		throws ResourceException
	{
		AllocManagedConnection amc = allocateManagedConnection(mcf, info);
		ManagedConnection mc = amc.getManagedConnection();
		// The listener is added before the handle is made, so a close or error on the handle
		// returns the connection.
		mc.addConnectionEventListener(new WmConnectionEventListener(amc.getPool(), mc, _logger));
		try
		{
			return mc.getConnection(null, info);
		}
		catch (ResourceException re)
		{
			// When no handle can be made, the connection goes back to the pool as failed before
			// the exception is rethrown.
			amc.getPool().releaseConnection(mc, true);
			throw re;
		}
	}

	/**
	 * Closes the pool; with force, busy connections are destroyed too.
	 */
	public synchronized void shutdown(boolean force)
		throws ResourceException
	{
		// Before the first request there is no pool, and shutdown does nothing.
		if (_pool != null)
		{
			_pool.close(force);
		}
	}
}
