package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.TransactionManager;

/**
 * Hands the server's transaction manager to the parts that join adapter and JMS resources in one
 * transaction.
 */
public class ISARTTransactionBridge
{
	private static final ISARTTransactionBridge gInstance = new ISARTTransactionBridge();

	public static ISARTTransactionBridge getInstance()
	{
		return gInstance;
	}

	public TransactionManager getARTTransactionManager()
	{
		// Always the shared WmTransactionManager; the bridge holds no state of its own.
		return WmTransactionManager.getInstance();
	}
}
