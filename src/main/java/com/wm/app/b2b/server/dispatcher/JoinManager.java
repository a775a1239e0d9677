package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.msg.JoinCondition;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;

/**
 * Keeps trigger joins: AND and XOR joins keep their state in the database (JoinDBUtil), whose
 * expired activations a sweeper removes (watt.server.trigger.joinSweepInterval, ms); OR joins need
 * no state.
 */
public class JoinManager {

	/**
	 * Null until init and again after shutDown; getDefault then makes a new instance.
	 */
	private static JoinManager _default;

	private final boolean _dbAvailable;
	private Thread _sweeper;
	private volatile boolean _running;

	private JoinManager(boolean dbAvailable) {
		_dbAvailable = dbAvailable;
	}

	public static synchronized void init() {
		if (_default != null) {
			return;
		}
		// Checked once per instance. If the database is unavailable at init, AND and XOR joins
		// stay invalid for this instance.
		boolean db = JoinDBUtil.init();
		_default = new JoinManager(db);
		if (db) {
			_default.startSweeper();
			JournalLogger.logInfo(1, 106);
		} else {
			JournalLogger.logError(117, 98);
		}
	}

	public static synchronized JoinManager getDefault() {
		if (_default == null) {
			init();
		}
		return _default;
	}

	public static synchronized void shutDown() {
		if (_default != null) {
			// The interrupt wakes the sleep; the flag stops the loop when the interrupt lands
			// between sleeps.
			_default._running = false;
			if (_default._sweeper != null) {
				_default._sweeper.interrupt();
			}
			_default = null;
		}
	}

	private void startSweeper() {
		// Read once, e.g. 60000 gives one sweep a minute. The first sweep comes after one full
		// interval.
		final long interval = Config.getIntProperty(60000, "watt.server.trigger.joinSweepInterval");
		_running = true;
		_sweeper = new Thread(new Runnable() {
			public void run() {
				while (_running) {
					try {
						Thread.sleep(interval);
						JoinDBUtil.deleteExpired();
					} catch (InterruptedException ie) {
						return;
					} catch (SQLException se) {
						// SQL errors are only logged at debug level, and the sweeper keeps
						// running.
						JournalLogger.logDebug(2, 106, se.toString());
					}
				}
			}
		}, "Join Manager Sweeper");
		// A daemon thread, so it never keeps the JVM alive.
		_sweeper.setDaemon(true);
		_sweeper.start();
	}

	/** An AND or XOR join needs the join database; every join needs a document type. */
	public boolean isValid(Trigger trigger, JoinCondition condition) {
		String[] docs = condition.getDocumentArray();
		if (docs == null || docs.length == 0) {
			return false;
		}
		if (condition.getJoinType() == JoinCondition.AND || condition.getJoinType() == JoinCondition.XOR) {
			return _dbAvailable;
		}
		// OR joins are valid without the database.
		return true;
	}

	/** Removes the join state and documents of the trigger. */
	public void deleteJoin(Trigger trigger) {
		if (!_dbAvailable) {
			return;
		}
		try {
			JoinDBUtil.deleteTrigger(trigger.getNSName().getFullName());
		} catch (SQLException se) {
			JournalLogger.logError(2, 106, se.toString());
		}
	}
}
