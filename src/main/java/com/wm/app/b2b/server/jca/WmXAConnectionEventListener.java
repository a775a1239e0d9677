/*
 * Handles events for a connection taking part in an XA transaction. On close it delists the XA
 * resource with TMSUCCESS while the transaction is still open, then returns the allocation to the
 * pool unless pool-on-commit is set. On error it resets the whole pool when the event asks for it,
 * and otherwise invalidates this connection and marks the open transaction rollback-only.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class WmXAConnectionEventListener extends WmConnectionEventListener
{
	Transaction _trans;
	XAResource _xar;
	ConnectionManagerProperties _properties;

  	AllocManagedConnection _amc;

	public WmXAConnectionEventListener(
		WmConnectionPool pool,
		ManagedConnection conn,
		WmConnectionLogger logger,
		Transaction trans,
		XAResource xar,
		ConnectionManagerProperties properties,
		AllocManagedConnection amc
		)
	{
		super(pool,conn,logger);
		_amc = amc;
		_trans = trans;
		_properties = properties;
		_xar = xar;
	}

	public void connectionClosed(ConnectionEvent event)
	{
		try
		{
			if ((_trans != null) && (_xar != null))
			{
				// A committed or rolled-back transaction is left alone; _trans is cleared only
				// after a delist.
				if ((_trans.getStatus() != Status.STATUS_COMMITTED) &&
					(_trans.getStatus() != Status.STATUS_ROLLEDBACK))
				{
					_trans.delistResource(_xar,XAResource.TMSUCCESS);
					_trans = null;
				}
			}

			// With pool-on-commit set, the connection is not released here.
			if (_properties.getPoolOnCommit() == false)
				WmXAConnectionManager.releaseFromPool(_amc,false);
		}
		catch (ISRuntimeException ire)
		{
			_logger.reportError(ire, 100, new String[] {_connectionName});
			// Runtime errors are logged and rethrown, while a SystemException is only logged.
			throw ire;
		}
		catch (SystemException se)
		{
			_logger.reportError(se, 100, new String[] {_connectionName});
		}
	}

	public void connectionErrorOccurred(ConnectionEvent event)
	{
		// Only a WmConnectionEvent flagged for pool reset drops every connection; any other error
		// drops just this one.
		if( event instanceof WmConnectionEvent && ((WmConnectionEvent)event).isPoolReset() )
		{
			_pool.resetPool(_conn);
		}
		else
		{
			_pool.invalidateConnection(_conn);

			try
			{
				if ((_trans != null) && (_xar != null))
				{
					if ((_trans.getStatus() != Status.STATUS_COMMITTED) &&
						(_trans.getStatus() != Status.STATUS_ROLLEDBACK))
					{
						_trans.setRollbackOnly();
					}
				}
			}
			catch (Throwable t)
			{
				_logger.reportError(t, 100, new String[] {_connectionName});
			}
		}
	}
}
