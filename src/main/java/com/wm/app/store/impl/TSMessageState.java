package com.wm.app.store.impl;

import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.data.MemData;
import com.wm.util.data.Objects;

/**
 * Message persitence facilities support the persistance of Message objects.
 * For each Message object persisted, an <b>IMessageState</b> object keeps
 * track of that message's state information. This object contains message
 * state information such as message id and time stamp message persisted into
 * the Message Store.
 * 
 * @see com.wm.app.store.IMessageStore
 * @see com.wm.app.store.IMessage
 */
public class TSMessageState extends MemData implements IMessageState {
	private static final String EXCP001 = "BAT.0000.0025";

	/** Empty message state */
	public TSMessageState() {
		super();
	}

	/**
	 * New states start ACTIVE (1) with zero deliveries, and ack and delivery times of 0 until they
	 * are set.
	 */
	public TSMessageState(String id, long seqno) {
		IDataCursor c = this.getCursor();
		c.insertAfter("ID", id);                               //$NON-NLS-1$
		c.insertAfter("SEQ", new Long(seqno));                 //$NON-NLS-1$
		c.insertAfter("STATUS", new Integer(1));               //$NON-NLS-1$
		c.insertAfter("DELIVERY", new Integer(0));             //$NON-NLS-1$
		c.insertAfter("PERSIST_TIME", new Long(System.currentTimeMillis())); //$NON-NLS-1$
		c.insertAfter("ACK_TIME", new Long(0L));               //$NON-NLS-1$
		c.insertAfter("DELIVERY_TIME", new Long(0L));          //$NON-NLS-1$

		c.destroy();
	}

	/** Create a new message state object */
	public static IData create() {
		return new TSMessageState();
	}

	/**
	 * Create and return an empty object of the same runtime type.
	 * 
	 * @return MemData 
	 */
	public MemData newInstance() {
		return new TSMessageState();
	}

	/** compare */
	public boolean equals(Object o) {
		if (!(o instanceof IData))
			return false;
		// Equality is by IData content, so any IData with the same keys and values compares equal,
		// not only TSMessageState instances.
		return Objects.dataCompare(this, (IData) o);
	}

	/** set message state */
	void setStatus(int status, boolean transacted) throws TSException {

		switch (getStatus()) {
		case 1:
			if (status != 2
					&& status != 5) {
				String parms[] = { "ACTIVE", getStatusDesc(status) }; //$NON-NLS-1$
				throw new TSException(EXCP001, parms,
						"illegal state change request from {2} to {3}"); //$NON-NLS-1$
			}
			break;
		case 2:
			break;
		case 3:
			if (status != 5) {
				String parms[] = { "REJECT", getStatusDesc(status) }; //$NON-NLS-1$
				throw new TSException(EXCP001, parms,
						"illegal state change request from {2} to {3}"); //$NON-NLS-1$
			}
			break;
		// An acknowledged message can be rejected only in a transacted store; for example,
		// setStatus(3, false) from state 4 throws.
		case 4:
			if ((transacted == false || status != 3)
					&& status != 5) {
				String parms[] = { "ACKNOWLEDGED", getStatusDesc(status) }; //$NON-NLS-1$
				throw new TSException(EXCP001, parms,
						"illegal state change request from {2} to {3}"); //$NON-NLS-1$
			}
			break;
		// PURGED is terminal: any request, including 5 to 5, throws.
		case 5: {
			String parms[] = { "PURGED", getStatusDesc(status) }; //$NON-NLS-1$
			throw new TSException(EXCP001, parms,
					"illegal state change request from {2} to {3}"); //$NON-NLS-1$
		}
		default: {
			String parms[] = { "UNKNOWN", getStatusDesc(status) }; //$NON-NLS-1$
			throw new TSException(EXCP001, parms,
					"illegal state change request from {2} to {3}"); //$NON-NLS-1$
		}
		}
		// The status is written only after the transition passes the checks, so a rejected request
		// leaves STATUS unchanged.
		setInt("STATUS", status);                         //$NON-NLS-1$
		return;
	}

	/**
	 * Return a meaningful status description for the specified status constant
	 * 
	 * @param status 
	 * @return status description
	 * @see IMessageState#getStatus
	 */
	String getStatusDesc(int status) {
		String desc = null;
		switch (status) {
		case 1:
			desc = "ACTIVE";                    //$NON-NLS-1$
			break;
		case 2:
			desc = "PENDING_ACK";               //$NON-NLS-1$
			break;
		case 3:
			desc = "REJECTED";                  //$NON-NLS-1$
			break;
		case 4:
			desc = "ACKNOWLEDGED";              //$NON-NLS-1$
			break;
		case 5:
			desc = "PURGED";                    //$NON-NLS-1$
			break;
		default:
			desc = "UNKNOWN";                   //$NON-NLS-1$
			break;
		}
		return desc;
	}

	/**
	 * Returns the status code of this message.
	 * 
	 * @return The status of this message
	 * @see com.wm.app.store.IMessageState#STATUS_ACTIVE
	 * @see com.wm.app.store.IMessageState#STATUS_PENDING_ACK
	 * @see com.wm.app.store.IMessageState#STATUS_REJECTED
	 * @see com.wm.app.store.IMessageState#STATUS_ACKNOWLEDGED
	 * @see com.wm.app.store.IMessageState#STATUS_PURGED
	 */
	public int getStatus() {
		return getInt("STATUS"); //$NON-NLS-1$
	}

	/**
	 * Returns a boolean indicating if this message's current state is in
	 * STATUS_ACTIVE.
	 * 
	 * @return True if the state is STATUS_ACTIVE, else False.
	 * @see com.wm.app.store.IMessageState#STATUS_ACTIVE
	 */
	public boolean isActive() {
		return getStatus() == 1;
	}

	/**
	 * Returns a boolean indicating if this message's current state is in
	 * STATUS_ACKNOWLEDGED.
	 * 
	 * @return True if the state is STATUS_ACKNOWLEDGED, else False.
	 * @see com.wm.app.store.IMessageState#STATUS_ACKNOWLEDGED
	 */
	public boolean isAcknowledged() {
		return getStatus() == 4;
	}

	/**
	 * Returns a boolean indicating if this message's current state is in
	 * STATUS_PENDING_ACK.
	 * 
	 * @return True if the state is STATUS_PENDING_ACK, else False.
	 * @see com.wm.app.store.IMessageState#STATUS_PENDING_ACK
	 */
	public boolean isPendingAck() {
		return getStatus() == 2;
	}

	/**
	 * Returns a boolean indicating if this message's current state is in
	 * STATUS_REJECTED.
	 * 
	 * @return True if the state is STATUS_REJECTED, else False.
	 * @see com.wm.app.store.IMessageState#STATUS_REJECTED
	 */
	public boolean isRejected() {
		return getStatus() == 3;
	}

	/**
	 * Returns a boolean indicating if this message's current state is in
	 * STATUS_PURGED.
	 * 
	 * @return True if the state is STATUS_PURGED, else False.
	 * @see com.wm.app.store.IMessageState#STATUS_PURGED
	 */
	public boolean isPurged() {
		return getStatus() == 5;
	}

	/** get message sequence # */
	public long getMsgSequence() {
		return getLong("SEQ"); //$NON-NLS-1$
	}

	/** increment deliver count */
	void incrDeliveryCount() {
		// A missing DELIVERY key reads as -1, so the first increment would store 0 instead of 1.
		int c = getInt("DELIVERY"); //$NON-NLS-1$
		c++;
		setInt("DELIVERY", c); //$NON-NLS-1$

	}

	/** get deliver count */
	public int getDeliveryCount() {
		return getInt("DELIVERY"); //$NON-NLS-1$
	}

	/** get time persisted */
	public long getTimePersisted() {
		return getLong("PERSIST_TIME"); //$NON-NLS-1$
	}

	/**
	 * Sets the last time that this message was delivered to the current time.
	 */
	void setTimeLastDelivery() {
		setLong("DELIVERY_TIME", System.currentTimeMillis()); //$NON-NLS-1$
		return;
	}

	void removeMessage() {
		removeObject("MESSAGE"); //$NON-NLS-1$
		return;
	}

	/** get message */
	Object getMessage() {
		return getObject("MESSAGE"); //$NON-NLS-1$
	}

	/** put message */
	void setMessage(Object msg) {
		setObject("MESSAGE", msg); //$NON-NLS-1$
		return;
	}

	void removeException() {
		removeObject("EXCEPTION"); //$NON-NLS-1$
		return;
	}

	/** get exception */
	public Exception getException() {
		return (Exception) getObject("EXCEPTION"); //$NON-NLS-1$
	}

	/** put exception */
	void setException(Exception except) {
		setObject("EXCEPTION", except); //$NON-NLS-1$
		return;
	}

	/**
	 * Returns the last time that message was delivered.
	 * 
	 * @return The time when the message was last delivered
	 */
	public long getTimeLastDelivery() {
		return getLong("DELIVERY_TIME"); //$NON-NLS-1$
	}

	/** set ack/nack time to current */
	void setTimeAckNack() {
		setLong("ACK_TIME", System.currentTimeMillis()); //$NON-NLS-1$
		return;
	}

	/** get time ack/nack or -1 */
	public long getTimeAckNack() {
		return getLong("ACK_TIME"); //$NON-NLS-1$
	}

	/**
	 * This method sets an optional data object for error recovery/logging.
	 * 
	 * @param info
	 *            error data object
	 * @see com.wm.app.store.IMessage
	 */
	public void setErrorInfo(Object info) {
		setObject("ERRORINFO", info); //$NON-NLS-1$
		return;
	}

	/**
	 * Gets the data object for error recovery/logging.
	 * 
	 * @return Object saved as error Object, or null if none is set
	 * @see com.wm.app.store.IMessage
	 */
	public Object getErrorInfo() {
		return getObject("ERRORINFO"); //$NON-NLS-1$
	}

	/** return the message id. */
	public String getMsgId() {
		return (String) getObject("ID"); //$NON-NLS-1$
	}

	private Object getObject(String key) {

		Object o = null;
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			o = cursor.getValue();
		}
		cursor.destroy();
		return o;
	}

	private void setObject(String key, Object o) {
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			cursor.setValue(o);
		} else {
			// insertAfter on a cursor that found nothing appends the key, so each key appears at
			// most once.
			cursor.insertAfter(key, o);
		}
		cursor.destroy();
		return;
	}

	private void removeObject(String key) {
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			cursor.delete();
		}
		cursor.destroy();
		return;
	}

	private void setLong(String key, long l) {
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			cursor.setValue(new Long(l));
		} else {
			cursor.insertAfter(key, new Long(l));
		}
		cursor.destroy();
		return;
	}

	private long getLong(String key) {
		// Absent keys yield -1; a value of another type throws ClassCastException.
		long l = -1;
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			l = ((Long) cursor.getValue()).longValue();
		}
		cursor.destroy();
		return l;
	}

	private void setInt(String key, int i) {
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			cursor.setValue(new Integer(i));
		} else {
			cursor.insertAfter(key, new Integer(i));
		}
		cursor.destroy();
		return;
	}

	private int getInt(String key) {
		int i = -1;
		IDataCursor cursor = this.getCursor();
		if (cursor.first(key)) {
			i = ((Integer) cursor.getValue()).intValue();
		}
		cursor.destroy();
		return i;
	}

}
