/*
 * Keeps a static list of every TriggerBatchACK created and, once startAcker runs, a daemon thread
 * that wakes each second and flushes each one, so batches smaller than their ack size still get
 * acknowledged. stopAcker ends the loop, wakes the thread, and flushes every batch itself.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Flushes the batch acknowledgements of the triggers every second, so a batch that does not fill
 * up is acknowledged too.
 */
public class TriggerBatchACKManager {

	private static final List _acks = new ArrayList();
	private static Thread _acker;
	private static volatile boolean _running;

	private TriggerBatchACKManager() {
	}

	static synchronized void register(TriggerBatchACK ack) {
		_acks.add(ack);
	}

	/**
	 * Returns a copy, so the acker flushes without holding the class lock that register and the
	 * start and stop methods take.
	 */
	private static synchronized TriggerBatchACK[] list() {
		return (TriggerBatchACK[]) _acks.toArray(new TriggerBatchACK[_acks.size()]);
	}

	public static synchronized void startAcker() {
		// A second start while a thread exists does nothing.
		if (_acker != null) {
			return;
		}
		_running = true;
		_acker = new Thread(new Runnable() {
			public void run() {
				while (_running) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					// An interrupted sleep still leads to this flush pass before the loop checks
					// _running again.
					TriggerBatchACK[] acks = list();
					for (int i = 0; i < acks.length; i++) {
						acks[i].flush();
					}
				}
			}
		}, "Trigger Batch Acker");
		// As a daemon, the thread does not keep the JVM alive.
		_acker.setDaemon(true);
		_acker.start();
	}

	public static synchronized void stopAcker() {
		_running = false;
		if (_acker != null) {
			_acker.interrupt();
			_acker = null;
		}
		TriggerBatchACK[] acks = (TriggerBatchACK[]) _acks.toArray(new TriggerBatchACK[_acks.size()]);
		for (int i = 0; i < acks.length; i++) {
			acks[i].flush();
		}
	}
}
