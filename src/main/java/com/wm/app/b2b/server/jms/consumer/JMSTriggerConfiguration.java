package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * The registered JMS triggers and their thread pool. It watches the connection aliases the
 * triggers use: when an alias connects, its enabled triggers start; when it closes, they stop. The
 * pool is watt.server.jms.trigger.maxPoolSize percent of the server's threads, the processing
 * throttle (percent of each trigger's threads) watt.server.jms.trigger.processingThrottle.
 */
public class JMSTriggerConfiguration implements Observer {

	private final JMSSubsystem _subsystem;
	private final TreeMap<String, JMSTrigger> _triggers = new TreeMap<String, JMSTrigger>();
	private ControlledConsumerThreadPool _threadPool;
	/**
	 * Read once when this object is made. Only setProcessingThrottle changes it after that.
	 */
	private int _processingThrottle = Config.getIntProperty(100, "watt.server.jms.trigger.processingThrottle");

	public JMSTriggerConfiguration(JMSSubsystem subsystem) {
		_subsystem = subsystem;
	}

	public synchronized ControlledConsumerThreadPool getThreadPool() {
		if (_threadPool == null) {
			// Read when the pool is first asked for. Later changes to the property do not resize
			// the pool.
			_threadPool = ControlledConsumerThreadPool.create(Config.getIntProperty(100, "watt.server.jms.trigger.maxPoolSize"));
		}
		return _threadPool;
	}

	public int getProcessingThrottle() {
		return _processingThrottle;
	}

	/** Sets the throttle and tells the running triggers. */
	public void setProcessingThrottle(int percent) {
		// Not synchronized. Triggers are told after the value is set, working on a snapshot of the
		// registered triggers.
		_processingThrottle = percent;
		JMSTrigger[] all = getTriggers();
		for (int i = 0; i < all.length; i++) {
			all[i].notifyThrottleChange();
		}
	}

	public synchronized boolean hasConnectionAlias(String aliasName) {
		for (Iterator<JMSTrigger> it = _triggers.values().iterator(); it.hasNext();) {
			if (aliasName != null && aliasName.equals(it.next().getAliasName())) {
				return true;
			}
		}
		return false;
	}

	public void registerTrigger(JMSTrigger trigger) throws JMSSubsystemException {
		synchronized (this) {
			// Registered before the alias is looked up, so a trigger whose alias is missing or not
			// yet made still shows in getTriggers. Observing the alias and marking its dependency
			// happen outside the lock.
			_triggers.put(trigger.getName(), trigger);
		}
		ConnectionAlias alias = null;
		try {
			if (_subsystem.getRuntimeConfiguration() != null) {
				alias = _subsystem.getRuntimeConfiguration().getConnectionAlias(trigger.getAliasName());
			}
		} catch (JMSSubsystemException e) {
			// an alias made later finds its triggers when it is made
		}
		if (alias != null) {
			alias.addObserver(this);
			alias.setTriggerDependency(true);
		}
	}

	public synchronized void unregisterTrigger(JMSTrigger trigger) {
		_triggers.remove(trigger.getName());
	}

	public synchronized JMSTrigger getTrigger(String name) {
		return _triggers.get(name);
	}

	public synchronized JMSTrigger[] getTriggers() {
		Collection<JMSTrigger> c = _triggers.values();
		return c.toArray(new JMSTrigger[c.size()]);
	}

	/** The triggers of the alias. */
	public JMSTrigger[] getTriggers(String aliasName) {
		// aliasName must not be null. Filters a snapshot, so the lock is not held while filtering.
		List<JMSTrigger> l = new ArrayList<JMSTrigger>();
		JMSTrigger[] all = getTriggers();
		for (int i = 0; i < all.length; i++) {
			if (aliasName.equals(all[i].getAliasName())) {
				l.add(all[i]);
			}
		}
		return l.toArray(new JMSTrigger[l.size()]);
	}

	/** An alias connected (start its enabled triggers) or is closing (stop them). */
	public void update(Observable o, Object event) {
		// Runs outside this object's lock, on a snapshot of the alias's triggers.
		// CONNECTION_STARTED starts only enabled triggers. Every other event stops all of them,
		// and only CONNECTION_SHUTDOWN stops them as a shutdown. A failing trigger is logged and
		// the rest still go.
		if (!(o instanceof ConnectionAlias) || !(event instanceof Integer)) {
			return;
		}
		ConnectionAlias alias = (ConnectionAlias) o;
		int e = ((Integer) event).intValue();
		JMSTrigger[] triggers = getTriggers(alias.getName());
		for (int i = 0; i < triggers.length; i++) {
			try {
				if (e == ConnectionAlias.CONNECTION_STARTED) {
					if (triggers[i].isEnabled()) {
						triggers[i].startTrigger(alias, getThreadPool());
					}
				} else {
					triggers[i].stopTrigger(e == ConnectionAlias.CONNECTION_SHUTDOWN);
				}
			} catch (Exception ex) {
				JournalLogger.logError(64, 134, triggers[i].getName(), ex);
			}
		}
	}
}
