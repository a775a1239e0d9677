package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.Config;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A producer session kept in a session pool, with a producer for the pool's destination when it
 * has one. A session idle in the pool longer than watt.server.jms.producer.pooledSessionTimeout
 * (seconds; 0 never) is made anew before use.
 */
public class PooledSessionContext implements Comparable<PooledSessionContext> {

	/**
	 * Read once, when the class loads, and turned from seconds to ms, e.g. 300 gives 300000.
	 */
	private static final long TIMEOUT = Config.getIntProperty(0, "watt.server.jms.producer.pooledSessionTimeout") * 1000L;

	/** Whether the context is handed out. */
	boolean _used;

	private final ConnectionAlias _alias;
	private final SessionContextPool _pool;
	private Session _session;
	private MessageProducer _producer;
	private long _insertTime;

	public PooledSessionContext(ConnectionAlias alias, SessionContextPool pool)
		throws JMSSubsystemException, ResourceUnavailableException {
		_alias = alias;
		_pool = pool;
		open();
	}

	private void open() throws JMSSubsystemException, ResourceUnavailableException {
		// A producer is made only when the pool has a destination; otherwise getProducer returns
		// null.
		_session = _alias.createSession(ConnectionAlias.DEFAULT_PRODUCER_ASSET, Session.AUTO_ACKNOWLEDGE);
		Destination dest = _pool.getDestination();
		if (dest != null) {
			try {
				_producer = _session.createProducer(dest);
			} catch (JMSException jmse) {
				// If the producer cannot be made, the session just opened is closed before
				// throwing, so it is not left open.
				destroy();
				throw new ResourceUnavailableException(jmse);
			}
		}
	}

	public Session getSession() {
		return _session;
	}

	public MessageProducer getProducer() {
		return _producer;
	}

	public void resetInsertTime() {
		_insertTime = System.currentTimeMillis();
	}

	public boolean hasTimedOut() {
		// A timeout of 0 or less never expires. Before the first resetInsertTime the insert time
		// is 0, so with a timeout set the context counts as timed out.
		return TIMEOUT > 0 && System.currentTimeMillis() - _insertTime > TIMEOUT;
	}

	/** Closes the session and opens a new one. */
	public void refreshSession() throws JMSSubsystemException, ResourceUnavailableException {
		// The insert time is reset only once a new session has opened; if opening fails, the old
		// time stays.
		destroy();
		open();
		resetInsertTime();
	}

	/** Gives the context back to its pool for reuse. */
	public void poolReturn() {
		_pool.returnToPool(this);
	}

	/** Takes the context out of its pool and closes it. */
	public void poolRelease() {
		// Taken out of the pool before it is closed.
		_pool.release(this);
		destroy();
	}

	/**
	 * Close errors are ignored so the session is closed even when the producer fails to close.
	 * Both fields are nulled, so a second call does nothing.
	 */
	public void destroy() {
		try {
			if (_producer != null) {
				_producer.close();
			}
		} catch (JMSException e) {
		}
		try {
			if (_session != null) {
				_session.close();
			}
		} catch (JMSException e) {
		}
		_producer = null;
		_session = null;
	}

	public int compareTo(PooledSessionContext other) {
		// Orders by insert time, oldest first. The values are compared, not subtracted, so large
		// time gaps cannot overflow.
		return _insertTime < other._insertTime ? -1 : (_insertTime == other._insertTime ? 0 : 1);
	}
}
