package com.talrero.berkeley.util;

/**
 * Wait/notify gate; it starts locked, so the first tryLock call blocks until unlock is called.
 */
public class AlierLock {
	private boolean _locked = true;

	/**
	 * Waits until the Object is not locked
	 * If it is not locked, this call will immediately return.
	 */
	public synchronized void tryLock() {
		// A single if, not a loop: the call returns after any wakeup, interrupt or spurious wakeup
		// even if the object is still locked.
		if (_locked)
			try {wait();} catch (InterruptedException e) {}
	}

	/**
	 * Waits until the Object is not locked or until the specified number of
	 *    milliseconds have passed.
	 * If it is not locked, this call will immediately return.
	 */
	public synchronized void tryLock(long milliseconds) {
		if (_locked)
			try {wait(milliseconds);} catch (InterruptedException e) {}
	}

	/**
	 * Waits until the Object is not locked, then locks it.
	 * If the Object is not locked, this call will lock it immediately.
	 * If the wait is interrupted, the Object is not locked.
	 */
	public synchronized void tryLockAndRelock() {
		// Unlike tryLock, an interrupt returns without relocking, while any other wakeup relocks
		// even if another caller locked it meanwhile.
		if (_locked)
			try {wait();} catch (InterruptedException e) {return;}

		relock();
	}

	/**
	 * Unlocks the Object and wakes all waiting Threads.
	 */
	public synchronized void unlock() {
		_locked = false;
		notifyAll();
		}

	/**
	 * Locks the Object and waits until woken by a notify or interrupted.
	 */
	public synchronized void lockAndWait() {
		// Sets the state before waiting; wait releases the monitor so another thread can call
		// unlock or unlockOne.
		_locked = true;
		try {wait();} catch (InterruptedException e) {}
		}

	/**
	 * Locks the Object without waiting.
	 */
	public synchronized void relock() {
		_locked = true;
	}

	/**
	 * Wakes one waiting Thread; the lock state is unchanged.
	 */
	public synchronized void unlockOne() {
		notify();
	}

	/**
	 * Wakes one waiting Thread, then calls tryLock(), so the calling Thread
	 * waits if the Object is locked.
	 */
	public synchronized void unlockOneAndTryLock() {
		// The woken thread cannot run until this thread enters wait inside tryLock or leaves the
		// method, because both hold the monitor.
		notify();
		tryLock();
	}

	/**
	 * Wakes all waiting Threads, then calls tryLock(), so the calling Thread
	 * waits if the Object is locked.
	 */
	public synchronized void unlockAllAndTryLock() {
		notifyAll();
		tryLock();
	}
}
