package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * The states a transaction goes through in the recovery log, and the words the log writes for
 * them: LOGGED (every branch prepared; the line names its resources), COMMITTED (the first branch
 * has committed, so the rest must commit too), ROLLINGBACK and ROLLEDBACK, and COMPLETED (nothing
 * left to recover).
 */
public final class ITXStatus
{
	/**
	 * These values are stored in the recovery log and compared when it is read back, so they must
	 * not change.
	 */
	public static final int TX_COMMITTED = 1;
	public static final int TX_ROLLINGBACK = 4;
	public static final int TX_ROLLEDBACK = 5;
	public static final int TX_LOGGED = 8;
	public static final int TX_COMPLETED = 11;

	private ITXStatus()
	{
	}

	public static String constantToString(int state)
	{
		switch (state)
		{
		case TX_COMMITTED:
			return "COMMITTED";
		case TX_ROLLINGBACK:
			return "ROLLINGBACK";
		case TX_ROLLEDBACK:
			return "ROLLEDBACK";
		case TX_LOGGED:
			return "LOGGED";
		case TX_COMPLETED:
			return "COMPLETED";
		default:
			// An unlisted value still gets a label, for example 2 gives "STATE2", so logging never
			// fails.
			return "STATE" + state;
		}
	}
}
