package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;
import java.util.List;

/**
 * What the administration and the web service endpoints do with JMS triggers: by name, enable,
 * disable, suspend and resume them, and load or remove the triggers of web service endpoints.
 */
public class JMSTriggerFacade {

	/**
	 * Never null once the constructor returns; a missing or unregistered name makes construction
	 * fail.
	 */
	private final JMSTrigger _trigger;

	/**
	 * A null or empty name fails before any lookup. For a name that is not registered, the two
	 * strings fill {0} and {1} of the trigger error text, e.g. "Unexpected error in JMS trigger
	 * t1: not a registered JMS trigger".
	 */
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

	/**
	 * Fetched anew on each call, not kept. getSortedJMSTriggerNames allows for it being null.
	 */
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
		// Only named SOAP/JMS triggers (type 1) are registered again; standard triggers are left
		// as they are.
		if (name != null && _trigger.getJmsTriggerType() == 1) {
			_trigger.unregister();
			_trigger.register();
		}
	}

	/** The names of the registered triggers of the type (0 standard, 1 SOAP/JMS), sorted. */
	public static String[] getSortedJMSTriggerNames(int jmsTriggerType) {
		// With no trigger configuration yet, the answer is an empty array, not null.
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

	/**
	 * Makes, validates and registers a trigger from its definition (a web service endpoint's);
	 * without a name, the definition's own.
	 */
	public static JMSTrigger dynamicallyLoadTrigger(String triggerName, IData data) throws Exception {
		JMSTrigger trigger = new JMSTrigger(Namespace.current(), data);
		// A null name keeps the name the definition carries; any other name replaces it.
		if (triggerName != null) {
			trigger.setNSName(NSName.create(triggerName));
		}
		// If validation throws, register is never reached, so an invalid definition is never
		// registered.
		trigger.validate();
		trigger.register();
		return trigger;
	}

	/**
	 * Makes (again) the SOAP/JMS trigger of a web service provider endpoint alias, named after the
	 * alias: it receives from the alias's destination through its JMS connection alias. Its
	 * definition is kept with the endpoint.
	 */
	public static void addWSProviderEndpoint(String alias, JMSEndpointInfo info) throws Exception {
		IData settings = IDataFactory.create();
		IDataCursor c = settings.getCursor();
		IDataUtil.put(c, NSJMSTrigger.KEY_ENABLED, "true");
		IDataUtil.put(c, NSJMSTrigger.KEY_JMS_TRIGGER_TYPE, "1");
		IDataUtil.put(c, NSJMSTrigger.KEY_ALIAS, info.getJmsConnectionAlias());
		// Only "topic", in any case, gives type 1. Anything else, null included, is a queue (0);
		// the literal comes first, so a null type never throws.
		int destinationType = "topic".equalsIgnoreCase(info.getDestinationType()) ? 1 : 0;
		IDataUtil.put(c, NSJMSTrigger.KEY_DESTINATIONS, new IData[] {
			new JMSDestinationFilterPair(info.getDestinationName(), destinationType, null, null, false).getAsData() });
		IDataUtil.put(c, "wseAlias", alias);
		c.destroy();
		IData node = IDataFactory.create();
		c = node.getCursor();
		IDataUtil.put(c, NSNode.KEY_NSNAME, alias);
		IDataUtil.put(c, NSTrigger.KEY_TRIGGER_TYPE, NSTriggerType.JMS_TRIGGER);
		IDataUtil.put(c, NSTrigger.KEY_TRIGGER, settings);
		c.destroy();
		// Any trigger already under this alias's name is removed first, so adding an alias again
		// replaces its trigger instead of leaving two.
		deleteWSEndpointTrigger(alias);
		JMSTrigger trigger = dynamicallyLoadTrigger(alias, node);
		// Runs only after the trigger has registered, so the endpoint never stores a definition
		// that failed validation.
		WSEndpointManagerFacade.updateJMSEndpointInfo(alias, trigger.getAsData());
	}

	/**
	 * An unknown name does nothing. A known trigger is unregistered before it is destroyed.
	 */
	public static void deleteWSEndpointTrigger(String triggerName) throws Exception {
		JMSTrigger trigger = config().getTrigger(triggerName);
		if (trigger != null) {
			trigger.unregister();
			trigger.destroy();
		}
	}
}
