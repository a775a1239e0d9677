package com.wm.app.b2b.server.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * Hears the events of one connection handed out by a pool: a closed handle gives the connection
 * back to the pool, an error takes it out (or resets the pool when the event asks for that).
 */
public class WmConnectionEventListener implements ConnectionEventListener
{
	WmConnectionPool _pool;
	ManagedConnection _conn;
	WmConnectionLogger _logger;
	String _connectionName;

	public WmConnectionEventListener(WmConnectionPool pool, ManagedConnection conn, WmConnectionLogger logger)
	{
		_pool = pool;
		_conn = conn;
		_logger = logger;
		_connectionName = WmConnectionLogger.getConnectionName(conn);
	}

	public void connectionClosed(ConnectionEvent event)
	{
		// Detached first, so further events from this connection no longer reach this listener.
		_conn.removeConnectionEventListener(this);
		try
		{
			_pool.releaseConnection(_conn, false);
		}
		catch (ResourceException re)
		{
			_logger.reportError(re, 101, new String[] {_connectionName});
		}
	}

	public void connectionErrorOccurred(ConnectionEvent event)
	{
		_conn.removeConnectionEventListener(this);
		// Plain ConnectionEvents, and WmConnectionEvents without poolReset, drop only this
		// connection.
		if (event instanceof WmConnectionEvent && ((WmConnectionEvent)event).isPoolReset())
		{
			_pool.resetPool(_conn);
		}
		else
		{
			_pool.invalidateConnection(_conn);
		}
		try
		{
			// Released as failed after the reset or invalidation. A failure is only logged, so the
			// event source sees no exception.
			_pool.releaseConnection(_conn, true);
		}
		catch (ResourceException re)
		{
			_logger.reportError(re, 101, new String[] {_connectionName});
		}
	}

	public void localTransactionStarted(ConnectionEvent event)
	{
	}

	public void localTransactionCommitted(ConnectionEvent event)
	{
	}

	public void localTransactionRolledback(ConnectionEvent event)
	{
	}
}
