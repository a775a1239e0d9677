/*
 * Keeps the state and received documents of trigger join activations in two database tables
 * reached through a pooled JDBC alias. Every public call gets its connection through connect. On
 * first use, connect creates any missing table under a class-wide lock guarded by a volatile flag.
 * Each call then runs its statements, commits writes when auto-commit is off and hands the
 * connection back in a finally block. State rows are keyed by activation id and carry a computed
 * expiry time that deleteExpired uses to drop stale joins. Document rows hold the binary-coded
 * dispatcher messages, kept once per activation and message id.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The state and documents of trigger joins, in the database of the ISInternal functional alias:
 * IS_TRIGGER_STATE holds one row per join activation (its state, name, time stamp, time-out,
 * server, virtual document and the last document's type and id), IS_TRIGGER_DOC the documents
 * received for it (binary IData of the dispatcher message). The tables are made when missing.
 */
public final class JoinDBUtil {

	/**
	 * Pool alias that every connection is taken from and handed back to; connect and release must
	 * use the same name.
	 */
	public static final String JDBC_ALIAS = "ISInternal";

	/**
	 * Column order is fixed: getTriggerState reads by positions 2 to 10 and insert binds positions
	 * 1 to 11 in this order, so a column added or moved here must be matched in both.
	 */
	private static final String STATE_COLUMNS = "TRIGGER_ID, TRIGGER_STATE, TRIGGER_NAME, TRIGGER_TIMESTAMP, "
		+ "TRIGGER_TIMEOUT, TRIGGER_EXPIRE_TIME, TRIGGER_SERVER, TRIGGER_VDOC_ID, TRIGGER_TYPE, TRIGGER_MSG_ID, CTRL_INSERT_DT";

	/**
	 * Set only after both tables are known to exist and the creation is committed; volatile so the
	 * unlocked check in connect sees it and later calls skip the metadata lookups.
	 */
	private static volatile boolean _tablesChecked;

	private JoinDBUtil() {
	}

	/**
	 * Every database call opens through here. While the table check has not yet succeeded, it runs
	 * on this connection; if the check throws, the connection goes back to the pool before the
	 * rethrow, because the caller never receives it and could not release it.
	 */
	private static Connection connect() throws SQLException {
		Connection c = JDBCConnectionManager.getConnection(JDBC_ALIAS);
		if (!_tablesChecked) {
			try {
				createTables(c);
			} catch (SQLException e) {
				release(c);
				throw e;
			} catch (RuntimeException e) {
				release(c);
				throw e;
			}
		}
		return c;
	}

	/**
	 * Ignores null so finally blocks can call it when connect failed, and swallows a release error
	 * so it cannot replace an exception already on its way out.
	 */
	private static void release(Connection c) {
		if (c != null) {
			try {
				JDBCConnectionManager.releaseConnection(JDBC_ALIAS, c);
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Synchronized, with a second flag check, so concurrent first callers create each table once
	 * and a caller that waited on the lock returns at once. If a CREATE throws, the flag stays
	 * false and the next connect tries again.
	 */
	private static synchronized void createTables(Connection c) throws SQLException {
		if (_tablesChecked) {
			return;
		}
		DatabaseMetaData md = c.getMetaData();
		Statement st = c.createStatement();
		try {
			if (!exists(md, "IS_TRIGGER_STATE")) {
				st.executeUpdate("CREATE TABLE IS_TRIGGER_STATE (TRIGGER_ID VARCHAR(512) NOT NULL PRIMARY KEY, "
					+ "TRIGGER_STATE INT, TRIGGER_NAME VARCHAR(512), TRIGGER_TIMESTAMP TIMESTAMP, "
					+ "TRIGGER_TIMEOUT BIGINT, TRIGGER_EXPIRE_TIME TIMESTAMP, TRIGGER_SERVER VARCHAR(256), "
					+ "TRIGGER_VDOC_ID VARCHAR(256), TRIGGER_TYPE VARCHAR(512), TRIGGER_MSG_ID VARCHAR(256), "
					+ "CTRL_INSERT_DT TIMESTAMP)");
			}
			if (!exists(md, "IS_TRIGGER_DOC")) {
				st.executeUpdate("CREATE TABLE IS_TRIGGER_DOC (TRIGGER_ID VARCHAR(512) NOT NULL, "
					+ "TRIGGER_DOCUMENT BLOB, MSG_ID VARCHAR(256), CTRL_INSERT_DT TIMESTAMP)");
			}
			// Commits the DDL when the pooled connection does not auto-commit, so the tables are
			// kept before the flag marks them done.
			if (!c.getAutoCommit()) {
				c.commit();
			}
		} finally {
			st.close();
		}
		_tablesChecked = true;
	}

	/**
	 * Looks the table up by the name as given and then in lower case, since databases store
	 * unquoted identifiers in upper or lower case depending on the product; true if either lookup
	 * returns a row.
	 */
	private static boolean exists(DatabaseMetaData md, String table) throws SQLException {
		ResultSet rs = md.getTables(null, null, table, null);
		try {
			if (rs.next()) {
				return true;
			}
		} finally {
			rs.close();
		}
		rs = md.getTables(null, null, table.toLowerCase(), null);
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	/**
	 * JDBC does not allow commit on a connection in auto-commit mode, where each statement is
	 * already committed, so this commits only in manual mode.
	 */
	private static void commit(Connection c) throws SQLException {
		if (!c.getAutoCommit()) {
			c.commit();
		}
	}

	/** Makes the tables when missing; false when the alias has no database. */
	public static boolean init() {
		// Any SQLException from getting the connection or creating the tables is reported as
		// false; the connection is released either way.
		Connection c = null;
		try {
			c = connect();
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			release(c);
		}
	}

	public static boolean triggerStateExists(String key) throws SQLException {
		// Costs a full row read and a pooled connection of its own.
		return getTriggerState(key) != null;
	}

	/** The state of the activation, or null when there is none. */
	public static Values getTriggerState(String key) throws SQLException {
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT " + STATE_COLUMNS + " FROM IS_TRIGGER_STATE WHERE TRIGGER_ID = ?");
			try {
				ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				// Null, not an empty Values, is what callers test for a missing activation.
				if (!rs.next()) {
					return null;
				}
				Values v = new Values();
				v.put("state", rs.getInt(2));
				v.put("name", rs.getString(3));
				Timestamp ts = rs.getTimestamp(4);
				// A null time stamp reads as 0, the same value insert treats as unset and replaces
				// with the current time.
				v.put("timestamp", ts == null ? 0L : ts.getTime());
				v.put("timeout", rs.getLong(5));
				// Column 6, the expiry time, is used only by deleteExpired and is not returned.
				v.put("serverid", rs.getString(7));
				String vdoc = rs.getString(8);
				v.put("virtualdoc", vdoc == null ? "" : vdoc);
				String type = rs.getString(9);
				// The last document's id is returned under its message type as key: a row with
				// type T and id 42 gives T -> 42, the same key insert reads the id from.
				if (type != null) {
					v.put(type, rs.getString(10));
				}
				rs.close();
				return v;
			} finally {
				ps.close();
			}
		} finally {
			release(c);
		}
	}

	/** Inserts the state; fails when the activation already has one. */
	public static void insertTriggerState(String key, String msgType, Values state) throws SQLException {
		Connection c = connect();
		try {
			// Plain insert with no check: a second call for the same key breaks the primary key
			// and throws SQLException.
			insert(c, key, msgType, state);
			commit(c);
		} finally {
			release(c);
		}
	}

	/** Inserts the state when the activation has none; true when it was inserted. */
	public static synchronized boolean addTriggerState(String key, String msgType, Values state) throws SQLException {
		Connection c = connect();
		try {
			// The check runs on a second connection through getTriggerState, so this call holds
			// two pooled connections at once. The class lock keeps check and insert from
			// interleaving with putTriggerState or another addTriggerState.
			if (getTriggerState(key) != null) {
				return false;
			}
			insert(c, key, msgType, state);
			commit(c);
			return true;
		} finally {
			release(c);
		}
	}

	/** Replaces the state of the activation, or inserts it. */
	public static synchronized void putTriggerState(String key, String msgType, Values state) throws SQLException {
		Connection c = connect();
		try {
			// Removing any old row first lets the insert pass the primary key; when there is no
			// row, nothing is deleted and the call acts as an insert.
			PreparedStatement ps = c.prepareStatement("DELETE FROM IS_TRIGGER_STATE WHERE TRIGGER_ID = ?");
			try {
				ps.setString(1, key);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			insert(c, key, msgType, state);
			commit(c);
		} finally {
			release(c);
		}
	}

	private static void insert(Connection c, String key, String msgType, Values state) throws SQLException {
		// A non-positive time stamp becomes now, and the expiry is measured from this value: time
		// stamp 1000 with time-out 500 stores expiry 1500.
		long timestamp = state.getLong("timestamp");
		if (timestamp <= 0) {
			timestamp = System.currentTimeMillis();
		}
		long timeout = state.getLong("timeout");
		PreparedStatement ps = c.prepareStatement("INSERT INTO IS_TRIGGER_STATE (" + STATE_COLUMNS
			+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?)");
		try {
			ps.setString(1, key);
			ps.setInt(2, state.getInt("state"));
			String name = state.getString("name");
			// An empty or null name falls back to the key, so TRIGGER_NAME, which deleteTrigger
			// matches on, is filled.
			ps.setString(3, name == null || name.length() == 0 ? key : name);
			ps.setTimestamp(4, new Timestamp(timestamp));
			ps.setLong(5, timeout);
			// A negative time-out stores a NULL expiry, and since NULL < now is never true in SQL,
			// deleteExpired never removes such a join; a time-out of 0 expires at the time stamp
			// itself.
			if (timeout < 0) {
				ps.setNull(6, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(6, new Timestamp(timestamp + timeout));
			}
			ps.setString(7, state.getString("serverid"));
			String vdoc = state.getString("virtualdoc");
			if (vdoc == null) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8, vdoc);
			}
			// The document id is read from the state under the message type as key, mirroring
			// getTriggerState; with no type, both columns are NULL.
			String msgId = msgType == null ? null : state.getString(msgType);
			if (msgType == null) {
				ps.setNull(9, Types.VARCHAR);
			} else {
				ps.setString(9, msgType);
			}
			if (msgId == null) {
				ps.setNull(10, Types.VARCHAR);
			} else {
				ps.setString(10, msgId);
			}
			ps.setTimestamp(11, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public static void deleteTriggerState(String key) throws SQLException {
		delete("DELETE FROM IS_TRIGGER_STATE WHERE TRIGGER_ID = ?", key);
	}

	/** The documents received for the activation, by type; null when there are none. */
	public static Values getTriggerDoc(String key) throws SQLException {
		Connection c = connect();
		try {
			// Ordered by insert time, so when two documents share a type the later one overwrites
			// the earlier under that key in the result.
			PreparedStatement ps = c.prepareStatement("SELECT TRIGGER_DOCUMENT FROM IS_TRIGGER_DOC WHERE TRIGGER_ID = ? ORDER BY CTRL_INSERT_DT");
			try {
				ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				Values docs = null;
				while (rs.next()) {
					InputStream is = rs.getBinaryStream(1);
					// A row with a NULL document is passed over; if every row is, the result stays
					// null as if none were found.
					if (is == null) {
						continue;
					}
					Values msg = Values.use(new IDataBinCoder().decode(is));
					if (docs == null) {
						docs = new Values();
					}
					docs.put(msg.getString(DispatcherMessage.KEY_TYPE), msg);
				}
				rs.close();
				return docs;
			} catch (IOException ioe) {
				// Decoding errors are rethrown as SQLException with the IOException as cause,
				// keeping the method's single checked exception.
				SQLException se = new SQLException(ioe.toString());
				se.initCause(ioe);
				throw se;
			} finally {
				ps.close();
			}
		} finally {
			release(c);
		}
	}

	/** Keeps the document of the type from docs for the activation, once per message id. */
	public static void putTriggerDoc(String key, String msgType, Values docs) throws SQLException {
		Values msg = docs.getValues(msgType);
		// When docs has no entry for msgType, the call returns without opening a connection.
		if (msg == null) {
			return;
		}
		String msgId = msg.getString(DispatcherMessage.KEY_MSGID);
		Connection c = connect();
		try {
			// With a message id, a row already held for this activation and id ends the call with
			// no insert, so a redelivered document is kept once; a document without an id is
			// always inserted.
			if (msgId != null) {
				PreparedStatement q = c.prepareStatement("SELECT COUNT(*) FROM IS_TRIGGER_DOC WHERE TRIGGER_ID = ? AND MSG_ID = ?");
				try {
					q.setString(1, key);
					q.setString(2, msgId);
					ResultSet rs = q.executeQuery();
					rs.next();
					int n = rs.getInt(1);
					rs.close();
					if (n > 0) {
						return;
					}
				} finally {
					q.close();
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Coded to bytes in memory first so the stream length needed by setBinaryStream is
			// known.
			new IDataBinCoder().encode(bos, msg.getIData());
			byte[] b = bos.toByteArray();
			PreparedStatement ps = c.prepareStatement("INSERT INTO IS_TRIGGER_DOC (TRIGGER_ID, TRIGGER_DOCUMENT, MSG_ID, CTRL_INSERT_DT) VALUES (?,?,?,?)");
			try {
				ps.setString(1, key);
				ps.setBinaryStream(2, new ByteArrayInputStream(b), b.length);
				if (msgId == null) {
					ps.setNull(3, Types.VARCHAR);
				} else {
					ps.setString(3, msgId);
				}
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			commit(c);
		} catch (IOException ioe) {
			SQLException se = new SQLException(ioe.toString());
			se.initCause(ioe);
			throw se;
		} finally {
			release(c);
		}
	}

	public static void deleteTriggerDoc(String key) throws SQLException {
		delete("DELETE FROM IS_TRIGGER_DOC WHERE TRIGGER_ID = ?", key);
	}

	/** Removes the states and documents of every activation of the trigger. */
	public static void deleteTrigger(String triggerName) throws SQLException {
		// Documents are matched by activation ids that begin with the trigger name and a colon,
		// states by the TRIGGER_NAME column; each delete runs and commits on its own connection.
		delete("DELETE FROM IS_TRIGGER_DOC WHERE TRIGGER_ID LIKE ?", triggerName + ":%");
		delete("DELETE FROM IS_TRIGGER_STATE WHERE TRIGGER_NAME = ?", triggerName);
	}

	/** Removes the joins whose time-out has passed; returns how many. */
	public static int deleteExpired() throws SQLException {
		Connection c = connect();
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Documents go first because the subquery finds them through the state rows' expiry;
			// deleting the states first would leave their documents unmatched. Both statements use
			// the same now, so they pick the same joins.
			PreparedStatement ps = c.prepareStatement(
				"DELETE FROM IS_TRIGGER_DOC WHERE TRIGGER_ID IN (SELECT TRIGGER_ID FROM IS_TRIGGER_STATE WHERE TRIGGER_EXPIRE_TIME < ?)");
			try {
				ps.setTimestamp(1, now);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			ps = c.prepareStatement("DELETE FROM IS_TRIGGER_STATE WHERE TRIGGER_EXPIRE_TIME < ?");
			try {
				ps.setTimestamp(1, now);
				// Only state rows are counted, one per expired activation; removed document rows
				// are not included.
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

	private static void delete(String sql, String key) throws SQLException {
		// Runs one single-parameter statement on its own connection and commits it.
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			try {
				ps.setString(1, key);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			commit(c);
		} finally {
			release(c);
		}
	}
}
