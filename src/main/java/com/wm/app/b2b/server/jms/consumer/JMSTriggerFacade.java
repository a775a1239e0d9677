package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * What the administration and the web service endpoints do with JMS triggers: by name, enable,
 * disable, suspend and resume them, and load or remove the triggers of web service endpoints.
 */
public class JMSTriggerFacade {

	private final JMSTrigger _trigger;

	public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
		if (triggerName == null || triggerName.length() == 0) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerName");
		}
		_trigger = config().getTrigger(triggerName);
		if (_trigger == null) {
			throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR,
				new String[] { triggerName, "not a registered JMS trigger" });
		}
	}

	private static JMSTriggerConfiguration config() {
		return JMSSubsystem.getInstance().getJMSTriggerConfiguration();
	}

	public JMSTrigger getTrigger() {
		return _trigger;
	}

	public String getAliasName() {
		return _trigger.getAliasName();
	}

	public void enable() throws Exception {
		_trigger.enableTrigger();
	}

	public void disable() throws Exception {
		_trigger.disableTrigger(false);
	}

	public void suspend() {
		_trigger.suspendTrigger();
	}

	public void resume() {
		_trigger.resumeTrigger();
	}

	/** A SOAP/JMS trigger's alias or destination changed: its endpoint's description is read again. */
	public void refreshWSD() {
		NSName name = _trigger.getNSName();
		if (name != null && _trigger.getJmsTriggerType() == 1) {
			_trigger.unregister();
			_trigger.register();
		}
	}

	/** The names of the registered triggers of the type (0 standard, 1 SOAP/JMS), sorted. */
	public static String[] getSortedJMSTriggerNames(int jmsTriggerType) {
		if (config() == null) {
			return new String[0];
		}
		JMSTrigger[] all = config().getTriggers();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getJmsTriggerType() == jmsTriggerType) {
				l.add(all[i].getName());
			}
		}
		return l.toArray(new String[l.size()]);
	}

	/** Makes, validates and registers a trigger from its definition (a web service endpoint's). */
	public static JMSTrigger dynamicallyLoadTrigger(String triggerName, IData data) throws Exception {
		JMSTrigger trigger = new JMSTrigger(Namespace.current(), data);
		trigger.setNSName(NSName.create(triggerName));
		trigger.validate();
		trigger.register();
		return trigger;
	}

	public static void deleteWSEndpointTrigger(String triggerName) throws Exception {
		JMSTrigger trigger = config().getTrigger(triggerName);
		if (trigger != null) {
			trigger.unregister();
			trigger.destroy();
		}
	}
}
