package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The document history: which documents each trigger took (UUID, by trigger), whether it finished
 * processing them, and until when the entry is kept. It lives in the database of the
 * DocumentHistory functional alias, table IS_DOCUMENT_HISTORY, made when missing. When that alias
 * has no pool of its own, the history is kept in the server's internal database (ISInternal, the
 * embedded one unless configured otherwise).
 */
public class MessageHistoryJDBCHandler {

	public static final String DEFAULT_ALIAS = "DocumentHistory";
	/** Where the history goes when the DocumentHistory alias has no pool. */
	public static final String FALLBACK_ALIAS = "ISInternal";

	/** The document is being processed. */
	public static final String STATUS_PROCESSING = "P";
	/** The document was processed. */
	public static final String STATUS_DONE = "D";

	/**
	 * One handler for the whole server; the alias given to getInstance counts only on its first
	 * call.
	 */
	private static MessageHistoryJDBCHandler _instance;

	/**
	 * May switch from DocumentHistory to ISInternal in connect, at most once and never back.
	 */
	private String _alias;
	/**
	 * Volatile, so the unlocked check in connect sees a true set by createTable on another thread.
	 */
	private volatile boolean _tableChecked;

	private MessageHistoryJDBCHandler(String alias) {
		_alias = alias;
	}

	/** The handler of the alias (null: DocumentHistory); the first call fixes it. */
	public static synchronized MessageHistoryJDBCHandler getInstance(String alias) {
		if (_instance == null) {
			_instance = new MessageHistoryJDBCHandler(alias == null ? DEFAULT_ALIAS : alias);
		}
		return _instance;
	}

	private Connection connect() throws ConnectionException, SQLException {
		Connection c;
		try {
			// Only the default alias falls back, and only when ISInternal has a pool; otherwise
			// the DocumentHistory lookup reports its own failure.
			if (DEFAULT_ALIAS.equals(_alias) && !hasPool(_alias) && hasPool(FALLBACK_ALIAS)) {
				_alias = FALLBACK_ALIAS;
			}
			c = JDBCConnectionManager.getConnection(_alias);
		} catch (SQLException se) {
			throw new ConnectionException(InDoubtExceptionBundle.NO_JDBC_POOL, se);
		} catch (RuntimeException re) {
			// no pool manager (the JDBC pools did not start)
			throw new ConnectionException(InDoubtExceptionBundle.NO_JDBC_POOL, re);
		}
		// A null connection without an exception is reported as NO_CONNECTION.
		if (c == null) {
			throw new ConnectionException(InDoubtExceptionBundle.NO_CONNECTION);
		}
		if (!_tableChecked) {
			try {
				createTable(c);
			} catch (SQLException se) {
				// Returned to the pool before rethrowing; the table is checked again on the next
				// connect.
				release(c);
				throw se;
			}
		}
		return c;
	}

	/**
	 * Any failure of the lookup counts as no pool.
	 */
	private static boolean hasPool(String alias) {
		try {
			return JDBCConnectionManager.getConnPool(alias) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private void release(Connection c) {
		if (c != null) {
			try {
				JDBCConnectionManager.releaseConnection(_alias, c);
			} catch (SQLException se) {
			}
		}
	}

	private synchronized void createTable(Connection c) throws SQLException {
		if (_tableChecked) {
			return;
		}
		DatabaseMetaData md = c.getMetaData();
		// Looked up in upper case, then lower case, because databases store unquoted names in
		// different cases.
		ResultSet rs = md.getTables(null, null, "IS_DOCUMENT_HISTORY", null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			rs = md.getTables(null, null, "is_document_history", null);
			exists = rs.next();
			rs.close();
		}
		if (!exists) {
			Statement st = c.createStatement();
			try {
				// The key (TRIG_NAME, UUID) allows one entry per document per trigger, which is
				// why putUUID deletes first.
				st.executeUpdate("CREATE TABLE IS_DOCUMENT_HISTORY (TRIG_NAME VARCHAR(512) NOT NULL, "
					+ "UUID VARCHAR(256) NOT NULL, TRIG_DISP_NAME VARCHAR(512), STATUS CHAR(1), "
					+ "EXP_TIME TIMESTAMP, CTRL_INSERT_DT TIMESTAMP, PRIMARY KEY (TRIG_NAME, UUID))");
			} finally {
				st.close();
			}
			// DDL is committed when the connection does not commit by itself.
			if (!c.getAutoCommit()) {
				c.commit();
			}
		}
		// Set only after success; a failed check leaves it false, so the next connect checks
		// again.
		_tableChecked = true;
	}

	private static void commit(Connection c) throws SQLException {
		if (!c.getAutoCommit()) {
			c.commit();
		}
	}

	/** The status of the document for the trigger (STATUS_...), or null when it has no entry. */
	public String queryUUID(String trigName, String uuid) throws ConnectionException, SQLException {
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT STATUS FROM IS_DOCUMENT_HISTORY WHERE TRIG_NAME = ? AND UUID = ?");
			try {
				ps.setString(1, trigName);
				ps.setString(2, uuid);
				ResultSet rs = ps.executeQuery();
				// No row gives null, which the resolver takes as a new document.
				String s = rs.next() ? rs.getString(1) : null;
				rs.close();
				return s;
			} finally {
				ps.close();
			}
		} finally {
			release(c);
		}
	}

	/** Records the document's status for the trigger, replacing what was there. */
	public void putUUID(String trigName, String dispName, String uuid, String status, long expTime)
		throws ConnectionException, SQLException {
		Connection c = connect();
		try {
			// Delete then insert replaces the entry whatever its status, without any
			// database-specific upsert.
			PreparedStatement ps = c.prepareStatement("DELETE FROM IS_DOCUMENT_HISTORY WHERE TRIG_NAME = ? AND UUID = ?");
			try {
				ps.setString(1, trigName);
				ps.setString(2, uuid);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			ps = c.prepareStatement("INSERT INTO IS_DOCUMENT_HISTORY (TRIG_NAME, UUID, TRIG_DISP_NAME, STATUS, EXP_TIME, CTRL_INSERT_DT) VALUES (?,?,?,?,?,?)");
			try {
				ps.setString(1, trigName);
				ps.setString(2, uuid);
				ps.setString(3, dispName);
				ps.setString(4, status);
				// expTime is an absolute time in epoch milliseconds, not a duration; 0 would make
				// the entry expired at once.
				ps.setTimestamp(5, new Timestamp(expTime));
				ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			// With auto-commit off, delete and insert are committed together; with it on, each is
			// committed alone.
			commit(c);
		} finally {
			release(c);
		}
	}

	/** Removes the document's entry for the trigger; a null uuid removes all of the trigger's. */
	public void deleteUUID(String trigName, String uuid) throws ConnectionException, SQLException {
		Connection c = connect();
		try {
			// A null uuid selects the statement with one parameter, so only the first is set.
			PreparedStatement ps = c.prepareStatement(uuid == null
				? "DELETE FROM IS_DOCUMENT_HISTORY WHERE TRIG_NAME = ?"
				: "DELETE FROM IS_DOCUMENT_HISTORY WHERE TRIG_NAME = ? AND UUID = ?");
			try {
				ps.setString(1, trigName);
				if (uuid != null) {
					ps.setString(2, uuid);
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			commit(c);
		} finally {
			release(c);
		}
	}

	/** Removes the entries whose keeping time has passed; returns how many. */
	public int deleteExpiredUUIDs() throws ConnectionException, SQLException {
		Connection c = connect();
		try {
			// Entries with a null EXP_TIME never match and are never removed here.
			PreparedStatement ps = c.prepareStatement("DELETE FROM IS_DOCUMENT_HISTORY WHERE EXP_TIME < ?");
			try {
				// Compared with this server's clock, not the database's.
				ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				int n = ps.executeUpdate();
				commit(c);
				return n;
			} finally {
				ps.close();
			}
		} finally {
			release(c);
		}
	}
}
