/*
 * Specializes TSCommon for the producer role. It registers with its parent endpoint in init and
 * unregisters in close, and it reports its type as "Producer". It turns the inherited _status
 * field into errors: 2 means already started, 3 stopped and 4 closed. All three constructors only
 * forward to TSCommon; the last copies another producer, and clone relies on it.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IMessageListener;
import com.wm.app.store.IProducer;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSStoppedException;
import com.wm.data.IData;
import com.wm.txn.ITransaction;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;

/**
 * A Producer persists messages into its one (default) message store, which TSCommon keeps;
 * they are handed out, acknowledged, negatively acknowledged or rejected there.
 */
public class TSProducer extends TSCommon implements IProducer {

	/**
	 * Message ids for the closed, already-started and stopped errors, in that order.
	 */
	private static final String EXCP005 = "BAT.0000.0026";
	private static final String EXCP006 = "BAT.0000.0033";
	private static final String EXCP007 = "BAT.0000.0034";

	/**
	 * Reopens a producer from its stored settings.
	 */
	public TSProducer(TSEndPoint pep, IData c, String id) throws TSException {
		super(pep, c, id);
	}

	/**
	 * Producer constructor with ack mode, transaction mode, ack timeout and
	 * history life settings.
	 */
	public TSProducer(TSEndPoint pep, IData c, String id, byte ackmode,
			boolean transacted, long acktimeout, long histlife)
			throws TSException {
		super(pep, c, id, ackmode, transacted, acktimeout, histlife);
	}

	public TSProducer(TSProducer clone) throws TSException {
		super(clone);
	}

	@Override
	protected void init(ITransaction txn) throws TSException {
		_parent.addProducer(this);
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			// clone can only declare CloneNotSupportedException, so a TSException from the copy
			// constructor is rethrown unchecked.
			return new TSProducer(this);
		} catch (TSException e) {
			throw new BasisRuntimeException(e);
		}
	}

	public String getType() {
		return "Producer";
	}

	public void startAll() throws TSException {
		if (_status == 2) {
			// The parameters fill {2} and {3}, giving e.g. "Producer p1 is already started."; any
			// other status goes on to TSCommon.startAll.
			String[] parms = { "Producer", this.getId() };
			throw new TSException(EXCP006, parms,
					"{2} {3} is already started.");
		}
		super.startAll();
	}

	void checkStatus() throws TSException {
		this.checkStatus(false);
	}

	void checkStatus(boolean chkcloseonly) throws TSException {
		if (_status == 4) {
			// Here {2} is the id and {3} the type, e.g. "p1 Producer has been closed".
			String[] parms = { this.getId(), "Producer" };
			throw new TSClosedException(EXCP005, parms,
					"{2} {3} has been closed");
		}
		// With chkcloseonly true only a closed producer fails; a stopped one passes.
		if (!chkcloseonly && _status == 3) {
			String[] parms = { "", "Producer" };
			throw new TSStoppedException(EXCP007, parms,
					"{2} {3} has been stopped");
		}
	}

	/** the producer's own listener, else the endpoint's default producer listener. */
	public IMessageListener getDefaultListener() {
		if (_msgListener == null) {
			return _parent.getDefaultProducerListener();
		} else {
			return _msgListener;
		}
	}

	public void close() throws TSException {
		// Closing twice throws a plain TSException, not TSClosedException, with the same message
		// as checkStatus.
		if (_status == 4) {
			String[] parms = { this.getId(), "Producer" };
			throw new TSException(EXCP005, parms, "{2} {3} has been closed");
		}
		// Unregisters from the endpoint before TSCommon's close runs.
		_parent.removeProducer(this);
		super.close();
	}

	protected void finalize() throws IOException {
		try {
			// Closes a producer still open when it is collected; any failure is ignored, since
			// finalize has no caller to report to.
			if (_status != 4)
				close();
		} catch (Exception e) {
		}
	}
}
