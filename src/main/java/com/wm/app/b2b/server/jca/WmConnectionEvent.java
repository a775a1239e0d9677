package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;

/**
 * A connection event that may ask for the whole pool to be reset: an adapter whose back end went
 * away raises CONNECTION_ERROR_OCCURRED with poolReset set, and every connection of the pool is
 * then dropped instead of only this one.
 */
public class WmConnectionEvent extends ConnectionEvent
{
	private final boolean _poolReset;

	public WmConnectionEvent(ManagedConnection source, int eid, Exception exception, boolean poolReset)
	{
		super(source, eid, exception);
		// Only the listener's error handling reads this flag; on other event ids it is carried but
		// unused.
		_poolReset = poolReset;
	}

	public WmConnectionEvent(ManagedConnection source, int eid, boolean poolReset)
	{
		super(source, eid);
		_poolReset = poolReset;
	}

	public boolean isPoolReset()
	{
		return _poolReset;
	}
}
