/*
 * Gives a producer handle over one TSSimpleQueue; both forms of put forward to persist, which
 * ignores a null message or array.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;

public class TSSimpleQueueProducer implements ISimpleQueueProducer {
	private TSSimpleQueue _sq;

	public TSSimpleQueueProducer(TSSimpleQueue sq) throws TSException {
		_sq = sq;
	}

	public void put(Object msg) throws TSException {
		_sq.persist(msg);
	}

	public void put(Object[] msg) throws TSException {
		_sq.persist(msg);
	}
}
