package com.wm.app.b2b.server.dispatcher;

/**
 * Counts pending work against a high and a low limit. checkForSuspend blocks a caller while the
 * throttle holds: once the pending count reaches the high limit, until it is back down to the low
 * limit. A throttle made to drain blocks while the pending count is above the low limit.
 */
public class Throttle {

	private int _highLimit;
	private int _lowLimit;
	private int _pending;
	private final boolean _drain;
	private boolean _holding;

	public Throttle(int highLimit, int lowLimit) {
		this(highLimit, lowLimit, false);
	}

	public Throttle(int highLimit, int lowLimit, boolean drain) {
		_highLimit = highLimit;
		_lowLimit = lowLimit;
		_drain = drain;
	}

	/**
	 * Hysteresis: with high 10 and low 5, holding starts at 10 pending, continues at 7 and ends at
	 * 5; climbing back to 9 does not hold.
	 */
	private boolean holds() {
		// Draining ignores the high limit.
		if (_drain) {
			return _pending > _lowLimit;
		}
		if (_pending >= _highLimit) {
			_holding = true;
		} else if (_pending <= _lowLimit) {
			_holding = false;
		}
		return _holding;
	}

	/** Blocks while the throttle holds; millis 0 waits without limit. */
	public synchronized void checkForSuspend(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (holds()) {
			// Any millis of 0 or less waits without limit.
			if (millis <= 0) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					// On timeout it returns normally even though the throttle still holds.
					return;
				}
				wait(left);
			}
		}
	}

	public void checkForSuspend(int millis) throws InterruptedException {
		checkForSuspend((long) millis);
	}

	public synchronized void incrPendingCnt() {
		incrPendingCnt(1);
	}

	public synchronized void incrPendingCnt(int n) {
		_pending += n;
		notifyAll();
	}

	public synchronized void decrPendingCnt() {
		decrPendingCnt(1);
	}

	public synchronized void decrPendingCnt(int n) {
		_pending -= n;
		// Never below 0, however many are taken off.
		if (_pending < 0) {
			_pending = 0;
		}
		notifyAll();
	}

	public synchronized int getCurrentPending() {
		return _pending;
	}

	public synchronized int getHighLimit() {
		return _highLimit;
	}

	public synchronized void setHighLimit(int limit) {
		_highLimit = limit;
		notifyAll();
	}

	public synchronized int getLowLimit() {
		return _lowLimit;
	}

	public synchronized void setLowLimit(int limit) {
		_lowLimit = limit;
		notifyAll();
	}
}
