package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.util.Config;

/**
 * Settings of the recovery store: its folder (a relative one is under the working directory, the
 * server home), its size, and whether records are written and a failed write rolls back.
 */
public class Configurator
{
	public static String getDefaultStoreDBGroup()
	{
		// Defaults are folder XAStore and size 10; the size is returned as text.
		return Config.getProperty("XAStore", "watt.server.jca.transaction.recoveryStore");
	}

	public static String getDefaultStoreDBSize()
	{
		return Config.getProperty("10", "watt.server.jca.transaction.recoveryStoreSize");
	}

	/**
	 * On unless the property is set false, like rollbackOnWriteFailure.
	 */
	public static boolean writeRecoveryRecord()
	{
		return Config.getBooleanProperty(true, "watt.server.jca.transaction.writeRecoveryRecord");
	}

	public static boolean rollbackOnWriteFailure()
	{
		return Config.getBooleanProperty(true, "watt.server.jca.transaction.rollbackOnWriteFailure");
	}
}
