package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Decides whether a document a trigger receives is new, a duplicate or in doubt, from its
 * redelivery count and, when the trigger keeps one, its document history. A document delivered for
 * the first time is new; one the history marks done is a duplicate; one being processed (or
 * redelivered without history) is in doubt, and the trigger's resolver service, when it has one,
 * decides ("NEW", "DUPLICATE" or "IN_DOUBT"). Only new documents are processed. The conditions are
 * TRIG_NAME, TRIG_DISP_NAME, UUID, RED_COUNT ("0" or "&gt;0"), MSG_HIST and RES_SVC ("Y"/"N"),
 * R_S_NAME and EXP_TIME.
 */
public class RedeliveryCountInDoubtResolver {

	public static final String NEW = "NEW";
	public static final String DUPLICATE = "DUPLICATE";
	public static final String IN_DOUBT = "IN_DOUBT";

	/**
	 * One shared instance; it holds no state, so trigger threads can share it without locking.
	 */
	private static final RedeliveryCountInDoubtResolver _instance = new RedeliveryCountInDoubtResolver();

	private RedeliveryCountInDoubtResolver() {
	}

	public static RedeliveryCountInDoubtResolver getInstance() {
		return _instance;
	}

	/**
	 * Connection and SQL failures both surface with SQL_ERR_MESSAGE, the cause kept as the wrapped
	 * exception.
	 */
	private static ISRuntimeException wrap(Exception e) {
		ISRuntimeException rte = new ISRuntimeException(InDoubtExceptionBundle.SQL_ERR_MESSAGE,
			InDoubtExceptionBundle.class.getName());
		rte.setWrappedException(e);
		return rte;
	}

	/** Whether the document is to be processed. */
	public boolean resolveDocument(IMessage msg, HashMap conditions) throws ISRuntimeException {
		String trig = (String) conditions.get("TRIG_NAME");
		String uuid = (String) conditions.get("UUID");
		// Without a trigger name or UUID there is nothing to check, so the document is processed.
		if (uuid == null || trig == null) {
			return true;
		}
		boolean redelivered = ">0".equals(conditions.get("RED_COUNT"));
		boolean history = "Y".equals(conditions.get("MSG_HIST"));
		// EXP_TIME must be present and numeric, or parseLong throws before any database access.
		long expTime = Long.parseLong((String) conditions.get("EXP_TIME"));
		String status;
		try {
			if (history) {
				MessageHistoryJDBCHandler h = MessageHistoryJDBCHandler.getInstance(null);
				String kept = h.queryUUID(trig, uuid);
				// With history, the entry decides and the redelivery count is not consulted: a
				// redelivery with no entry is new.
				if (MessageHistoryJDBCHandler.STATUS_DONE.equals(kept)) {
					status = DUPLICATE;
				} else if (kept == null) {
					status = NEW;
				} else {
					// Any other kept status (processing) means an earlier attempt began but never
					// finished.
					status = resolve(msg, conditions);
				}
				// Marked processing before the document is handed on, so a redelivery after a
				// failure reaches the resolver instead of being taken as new.
				if (NEW.equals(status)) {
					h.putUUID(trig, (String) conditions.get("TRIG_DISP_NAME"), uuid,
						MessageHistoryJDBCHandler.STATUS_PROCESSING, expTime);
				}
			} else {
				// Without history a first delivery is always new; every redelivery is in doubt
				// unless the resolver says otherwise.
				status = redelivered ? resolve(msg, conditions) : NEW;
			}
		} catch (ConnectionException ce) {
			throw wrap(ce);
		} catch (SQLException se) {
			throw wrap(se);
		}
		// Duplicates are dropped silently; only in-doubt documents are logged.
		if (IN_DOUBT.equals(status)) {
			JournalLogger.logError(9999, 98, "In-doubt document " + uuid + " of type " + msg.getType()
				+ " for trigger " + conditions.get("TRIG_DISP_NAME") + " was not processed");
		}
		return NEW.equals(status);
	}

	/** Asks the resolver service, when there is one; else the document stays in doubt. */
	private String resolve(IMessage msg, HashMap conditions) {
		// Both the RES_SVC flag and a service name are needed to ask a resolver.
		if (!"Y".equals(conditions.get("RES_SVC")) || conditions.get("R_S_NAME") == null) {
			return IN_DOUBT;
		}
		String svc = (String) conditions.get("R_S_NAME");
		try {
			// The uuid is put into the message's own document when it has one, so it stays there
			// afterwards.
			IData pipeline = msg.getIDataContainer();
			if (pipeline == null) {
				pipeline = IDataFactory.create();
			}
			IDataCursor c = pipeline.getCursor();
			IDataUtil.put(c, "uuid", conditions.get("UUID"));
			c.destroy();
			// Not a reinvoke, so the service runs as a normal first call.
			IData out = InvokeManager.getDefault().invoke(NSName.create(svc), pipeline, false);
			// The status is read from the output, or from the pipeline when there is no output.
			c = (out == null ? pipeline : out).getCursor();
			String s = IDataUtil.getString(c, "status");
			c.destroy();
			// Case is ignored; a missing or unknown status leaves the document in doubt.
			if (NEW.equalsIgnoreCase(s)) {
				return NEW;
			}
			if (DUPLICATE.equalsIgnoreCase(s)) {
				return DUPLICATE;
			}
			return IN_DOUBT;
		} catch (Exception e) {
			JournalLogger.logError(9999, 98, svc + ": " + e);
			return IN_DOUBT;
		}
	}

	/** Marks the document done in the history. */
	public void markComplete(IMessage msg, HashMap information) throws InDoubtException {
		try {
			// Keyed by the message id; the entry resolveDocument wrote under UUID is replaced only
			// when the two are equal.
			MessageHistoryJDBCHandler.getInstance(null).putUUID((String) information.get("TRIG_NAME"),
				(String) information.get("TRIG_DISP_NAME"), msg.getMsgID(), MessageHistoryJDBCHandler.STATUS_DONE,
				Long.parseLong((String) information.get("EXP_TIME")));
		} catch (ConnectionException ce) {
			// A connection failure reports INSERTING_UUIDS; an SQL failure passes the database
			// message as a substitution.
			throw new InDoubtException(InDoubtExceptionBundle.INSERTING_UUIDS, ce, null);
		} catch (SQLException se) {
			throw new InDoubtException(InDoubtExceptionBundle.SQL_ERR_MESSAGE, se, new Object[] { se.getMessage() });
		}
	}

	/** Forgets the document, so it is new when it comes again. */
	public void remove(IMessage msg, String trigName) throws InDoubtException {
		try {
			// Keyed by the message id, like markComplete.
			MessageHistoryJDBCHandler.getInstance(null).deleteUUID(trigName, msg.getMsgID());
		} catch (ConnectionException ce) {
			throw new InDoubtException(InDoubtExceptionBundle.DELETING_UUIDS, ce, null);
		} catch (SQLException se) {
			throw new InDoubtException(InDoubtExceptionBundle.SQL_ERR_MESSAGE, se, new Object[] { se.getMessage() });
		}
	}
}
