/*
 * Polls the resource monitoring services of registered triggers on one daemon thread and resumes
 * each trigger whose service reports it available. addTrigger records a trigger and starts the
 * thread when none is running; the thread calls check, sleeps for the interval, and ends once
 * check finds nothing left. The map and the thread reference are guarded by the instance lock.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches the triggers suspended because a resource failed: every
 * watt.server.jms.trigger.monitoringInterval seconds (60) it runs each trigger's resource
 * monitoring service, and resumes the trigger when the service answers isAvailable "true".
 */
public class JMSTriggerResourceMonitor {

	private static JMSTriggerResourceMonitor _instance;

	/**
	 * Keyed by trigger name, so adding the same trigger twice keeps one entry.
	 */
	private final Map<String, JMSTrigger> _triggers = new LinkedHashMap<String, JMSTrigger>();
	/**
	 * Non-null while a poller runs; check clears it under the lock when the map empties, so a
	 * later addTrigger starts a fresh thread.
	 */
	private Thread _monitor;

	private JMSTriggerResourceMonitor() {
	}

	public static synchronized JMSTriggerResourceMonitor getInstance() {
		if (_instance == null) {
			_instance = new JMSTriggerResourceMonitor();
		}
		return _instance;
	}

	public synchronized void addTrigger(JMSTrigger trigger) {
		// A trigger without a monitoring service is not kept, since check could never resume it.
		if (trigger.getResourceMonitoringSvcName() == null) {
			return;
		}
		_triggers.put(trigger.getName(), trigger);
		JournalLogger.logDebug(112, 98, trigger.getName());
		if (_monitor == null) {
			// The int setting times 1000L is computed as a long, so the default 60 gives 60000 ms.
			final long interval = Config.getIntProperty(60, "watt.server.jms.trigger.monitoringInterval") * 1000L;
			_monitor = new Thread(new Runnable() {
				public void run() {
					// check runs before the first sleep, so a resource that is already back is
					// found at once.
					while (check()) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}, "JMS Trigger Resource Monitor");
			_monitor.setDaemon(true);
			_monitor.start();
		}
	}

	public synchronized boolean isMonitored(String triggerName) {
		return _triggers.containsKey(triggerName);
	}

	/** Runs the services once; false when no trigger is left to watch. */
	boolean check() {
		JMSTrigger[] triggers;
		synchronized (this) {
			// Services are invoked on this snapshot outside the lock, so addTrigger is not blocked
			// by a slow service.
			triggers = _triggers.values().toArray(new JMSTrigger[_triggers.size()]);
		}
		for (int i = 0; i < triggers.length; i++) {
			NSName svc = triggers[i].getResourceMonitoringSvcName();
			if (svc != null && available(svc)) {
				JournalLogger.logDebug(113, 98, svc.getFullName());
				triggers[i].resetResourceMonitoringSvcName();
				try {
					triggers[i].resumeTrigger();
					JournalLogger.logDebug(115, 98, triggers[i].getName());
				} catch (Exception e) {
					JournalLogger.logError(116, 98, triggers[i].getName(), e.toString());
				}
				synchronized (this) {
					_triggers.remove(triggers[i].getName());
				}
			}
		}
		synchronized (this) {
			if (_triggers.isEmpty()) {
				_monitor = null;
				return false;
			}
			return true;
		}
	}

	private static boolean available(NSName svc) {
		try {
			// Called with empty input; a null result, any exception, or an isAvailable value other
			// than true in any case counts as unavailable.
			IData out = InvokeManager.getDefault().invoke(svc, IDataFactory.create(), false);
			if (out == null) {
				return false;
			}
			IDataCursor c = out.getCursor();
			String v = IDataUtil.getString(c, "isAvailable");
			c.destroy();
			return "true".equalsIgnoreCase(v);
		} catch (Exception e) {
			JournalLogger.logDebug(114, 98, svc.getFullName());
			return false;
		}
	}
}
