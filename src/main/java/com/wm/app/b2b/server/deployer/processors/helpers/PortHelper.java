package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

/**
 * Moves the settings of a port (listener) between its values and its component: on extract the
 * settings a target may change become component properties, and the run-as user a dependency; on
 * deploy the component's (possibly changed) properties go back into the port's values. Which
 * settings those are depends on the protocol (PortHelperFactory).
 */
public class PortHelper {

	public static final String KEY_KEY = "key";

	private final Values port;
	private final ComponentConfig component;
	private final String[] parameters;
	private final String[] secureParameters;
	private final String[] userParameters;
	private CompositeConfig compositeConfig;

	public PortHelper(Values port, ComponentConfig component, String[] parameters, String[] secureParameters,
			String[] userParameters) {
		this.port = port;
		this.component = component;
		this.parameters = parameters;
		this.secureParameters = secureParameters;
		this.userParameters = userParameters;
	}

	public void setCompositeConfig(CompositeConfig compositeConfig) {
		this.compositeConfig = compositeConfig;
	}

	public CompositeConfig getCompositeConfig() {
		return compositeConfig;
	}

	/** The port's settings as component properties. */
	public void extractParameters() {
		// Plain settings come first, then the secure ones, which are flagged secure on their
		// property.
		for (String p : parameters) {
			addProperty(p, false);
		}
		for (String p : secureParameters) {
			addProperty(p, true);
		}
	}

	private void addProperty(String name, boolean secure) {
		Object value = port.get(name);
		// A setting the port lacks gives no property, so a deploy has nothing to put back for it.
		if (value != null) {
			// Any value becomes a string; for example, port 5555 becomes "5555", and
			// substituteParameters writes that string back.
			PropertyConfig prop = new PropertyConfig(name, value.toString(), DisplayNameConstants.getDisplayName(name));
			prop.setSecure(secure);
			component.addProperty(prop);
		}
	}

	/** The users a port runs services as are dependencies of its component. */
	public void addReferences() {
		for (String p : userParameters) {
			// A missing or empty user adds no dependency.
			String user = port.getNonEmptyString(p);
			if (user != null) {
				// Named the same way as the user's own component, such as "User_Administrator", so
				// the reference targets it.
				String name = DeployerUtils.formRuntimeComponentName("User", user);
				component.addReference(name, name, user, "run");
			}
		}
	}

	/** The component's properties back into the port's values. */
	public void substituteParameters() {
		for (PropertyConfig prop : component.getProperties()) {
			// Only listed settings are copied back; any other property of the component leaves the
			// port unchanged.
			if (contains(parameters, prop.getName()) || contains(secureParameters, prop.getName())) {
				port.put(prop.getName(), prop.getValue());
			}
		}
	}

	/** The listener key the port's values give (the key, else protocol@port). */
	public String getKey() {
		String key = port.getNonEmptyString(KEY_KEY);
		if (key == null) {
			// Protocol "http" on port 5555 gives "http@5555"; a null part shows as "null".
			key = port.getNonEmptyString("protocol") + "@" + port.getNonEmptyString(DisplayNameConstants.PORT_PROP);
		}
		return key;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			// The names in the arrays must not be null.
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
