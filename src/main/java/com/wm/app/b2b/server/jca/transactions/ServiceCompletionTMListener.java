package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * This is the listener that cleans up the transaction manager
 * when the service is complete
 */
public class ServiceCompletionTMListener implements IServiceCompletionListener
{
	private WmTransactionManager _tm = null;

	public ServiceCompletionTMListener(WmTransactionManager tm)
	{
		_tm = tm;
	}

	/**
	 * Called when service has succeeded
	 */
	public void serviceSucceeded(IData pipeline) throws ServerException
	{
		cleanTransactionManager();
	}

	/**
	 * Called when service has failed
	 */
	public void serviceFailed(IData pipeline,IData errorInfo) throws ServerException
	{
		cleanTransactionManager();
	}

	/**
	 * Retrieve the priority ID of this listener
	 */
	public int getPriorityID()
	{
		// Fixed priority of 2 for this listener.
		return 2;
	}

	/**
	 * Runs on both success and failure. Any Throwable, including an Error, is rethrown wrapped in
	 * a ServerException.
	 */
	private void cleanTransactionManager()
		throws ServerException
	{
		try
		{
			_tm.cleanup();
		}
		catch(Throwable t)
		{
			throw new ServerException(t);
		}
	}
}
