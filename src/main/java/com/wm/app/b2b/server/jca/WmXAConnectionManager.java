package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Used to enlist connection handles returned by pool in the context of a Transaction
 */
public class WmXAConnectionManager extends WmConnectionManager
{
	/**
	 * the transaction manager backing this Connection Manager
	 */
	TransactionManager _transmgr = null;

	/**
	 * call to get a Connection Manager
	 */
	static public ConnectionManager getInstance()
	{
		return new WmXAConnectionManager();
	}

	/**
	 * call to get a Connection Manager
	 */
	static public ConnectionManager getInstance(String logFile)
		throws ResourceException
	{
		WmXAConnectionManager wcm = new WmXAConnectionManager();
		wcm.setLogFile(logFile);
		return wcm;
	}

	/**
 	 * Default constructor
 	 */
	WmXAConnectionManager() 
	{
	}

	/**
	 * Enlists the connection's XAResource in the thread's transaction, starting one if none
	 * exists, and only then asks for a connection handle. Any failure after allocation releases
	 * the connection with close set to true.
	 */
	@Override
	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) 
		throws ResourceException
	{
		AllocManagedConnection amc = super.allocateManagedConnection(mcf,info);

		ManagedConnection mc = amc.getManagedConnection();
		if (mc == null)
		{
			throw WmConnectionLogger.genResourceException(
				WmConnectionBundle.NO_CONN_AVAILABLE,
				new String[]{getLogger().getPoolName()});
		}		

		XAResource xar = null;
		Transaction tran = null;
		try
		{
			try
			{
				xar = mc.getXAResource();
			}
			catch (NotSupportedException nse)
			{
			}

			// Falls back to the LocalTransaction, wrapped as an XAResource, when getXAResource
			// returns null or throws NotSupportedException.
			if (xar == null)
			{
				LocalTransaction lt = mc.getLocalTransaction();
				if (lt == null)
				{
					final String msg = WmConnectionLogger.buildResourceBundleString(
						WmConnectionBundle.TRAN_NOT_SUPPORTED,
						new String[]{WmConnectionLogger.getConnectionName(mc)});
					throw new NotSupportedException(msg);
				}
				xar = new WmLocalXAResource(lt);
			}

			// A transaction is begun here when none is active, so enlistment always has a target.
			// _transmgr must be set beforehand.
			tran = _transmgr.getTransaction();
			if (tran == null)
			{
				_transmgr.begin();
				tran = _transmgr.getTransaction();
			}

			boolean enlisted = tran.enlistResource(xar);
			if (!enlisted)
			{
				/*
				 * Create an RuntimeException.  Disconnection with the XA
				 * resource is assumed, and should propagate up to the caller
				 * for proper handling.
				 */
				ISRuntimeException iex = new ISRuntimeException(
					"SCC.126." + String.valueOf(WmConnectionBundle.TRAN_ENLIST_FAIL),
					WmConnectionBundle.class.getName(),
					126,
					WmConnectionBundle.TRAN_ENLIST_FAIL,
					new String[]{ WmConnectionLogger.getConnectionName(mc) });				

				/**
				 * if the transaction has No resources then close it---
				 * Due to possibility of dangling connection, we cant leave it.
				 * This scenario occurs when the error occurs while enlisting 
				 * first resource.
				 */
				if(tran instanceof TransactionImpl)
				{
					// Rolls back only when nothing else is enlisted, so a failed first enlistment
					// leaves no empty transaction and other resources' work is not aborted.
					if(((TransactionImpl)tran).enlistedResources() == 0)
					{
						// Need to be rolled back anyway 
						tran.rollback();
					}
				}	
				throw iex;
			}

			// With pool-on-commit, the synchronization returns the connection to the pool when the
			// transaction completes.
			if (_properties.getPoolOnCommit())
			{
				tran.registerSynchronization(makeSync(amc,tran,xar));
			}

			registerListener(amc.getPool(),mc,tran,xar,amc);

		}
		catch(Exception ex)
		{
			releaseFromPool(amc,true);

			// ResourceException and ISRuntimeException pass through unchanged. Any other exception
			// is wrapped as CONN_REQ_ERROR with the cause linked.
			if(ex instanceof ResourceException)
				throw (ResourceException)ex;
			else if(ex instanceof ISRuntimeException)
				throw (ISRuntimeException)ex;
			else 
			{
				ResourceException re = WmConnectionLogger.genResourceException(
					WmConnectionBundle.CONN_REQ_ERROR, 
					new String[]{getLogger().getPoolName()});
				re.setLinkedException(ex);
				throw re;
			}
		}

		/**
		 * now that the transaction is setup, get the connection handle
		 */
		Object connHandle = null;
		// A null handle is treated the same as a thrown exception.
		Exception retrievalError = null;
		try
		{
			connHandle = mc.getConnection(null,info);
		}
		catch(Exception e)
		{
			getLogger().reportError(e);
			retrievalError = e;
		}

		/**
		 * was the connection handle retrieved successfully
		 */
		if ((connHandle != null) && (retrievalError == null))
		{
			return connHandle;
		}
		else
		{
			// Cleanup failures are only logged, so the caller always sees CONN_HANDLE_FAIL. TMFAIL
			// marks this branch as failed.
			try
			{
				/* cleanup transaction and release from pool */	
				tran.delistResource(xar,XAResource.TMFAIL);
				releaseFromPool(amc,true);
			}
			catch(Throwable se)
			{
				getLogger().reportError(se);
			}
			
			ResourceException rex = WmConnectionLogger.genResourceException(
				WmConnectionBundle.CONN_HANDLE_FAIL, 
				new String[]{WmConnectionLogger.getConnectionName(mc)});

			if (retrievalError != null)
			{
				rex.setLinkedException(retrievalError);
			}

			throw rex;
		}
	}
	
	void registerListener(WmConnectionPool pool,
		ManagedConnection mc, 
		Transaction trans, 
		XAResource xar,
		AllocManagedConnection amc)
	{
		// Without both a transaction and a resource, no listener is attached.
		if ((trans == null) || (xar == null))
			return;

		WmXAConnectionEventListener xacel = 
			new WmXAConnectionEventListener(pool,mc,getLogger(),trans,xar,_properties,amc);

		mc.addConnectionEventListener(xacel);
	}

	/**
	 * set the TransactionManager that this pool reports too
	 */
	public void setTransactionManager(TransactionManager tm)
	{
		_transmgr = tm;
	}

	/**
	 * get the TransactionManager that this pool reports too
	 */
	public TransactionManager getTransactionManager()
	{
		return _transmgr;
	}

	/**
	 * Never throws. Release failures are logged as CONN_RELEASE_ERROR.
	 */
	static void releaseFromPool(AllocManagedConnection amc,boolean close)
	{
		try
		{
			WmConnectionPool pool = amc.getPool();
			if (pool != null)
				pool.releaseConnection(amc.getManagedConnection(),close);
		}
		catch(Throwable ex)
		{
			amc.getLogger().reportError(ex,
				WmConnectionBundle.CONN_RELEASE_ERROR,
				new String[]{WmConnectionLogger.getConnectionName(amc.getManagedConnection())});
		}
	}

	Synchronization makeSync(final AllocManagedConnection amc,
		final Transaction tran,
		final XAResource xar)
	{
		return new Synchronization()
		{
			public void beforeCompletion()
			{
			}
			
			public void afterCompletion(int status)
			{
				boolean close = false;

				// Committed or rolled back releases without close. Any other final status releases
				// with close set to true.
				switch(status)
				{
				case Status.STATUS_COMMITTED:
				case Status.STATUS_ROLLEDBACK:
					break;
				default:
					close = true;
				}
				releaseFromPool(amc,close);
			}
		};
	}
}
