/*
 * Picks a port's changeable settings by protocol prefix, ignoring case. Email ports expose host,
 * server port, user and enable, with the password as secure and the run user as a reference. File
 * ports expose their monitor, work, completion and error directories plus the cluster and enable
 * flags. All other ports expose port, bind address, enable and host access settings.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.util.Values;

/**
 * The port helper for a protocol: which settings of such a port a deployment may change.
 */
public class PortHelperFactory {

	/**
	 * A shared empty array for the protocols that have no secure settings.
	 */
	private static final String[] NONE = new String[0];

	public static PortHelper getPortHelper(String protocol, Values port, ComponentConfig component) {
		// A null protocol becomes "", which matches neither prefix and gets the default helper;
		// "EMAILS" lowercases to "emails" and counts as email.
		String p = (protocol == null) ? "" : protocol.toLowerCase();
		if (p.startsWith("email")) {
			return new PortHelper(port, component,
					new String[] { DisplayNameConstants.EMAIL_HOST_PROP, DisplayNameConstants.EMAIL_SERVER_PORT_PROP,
							DisplayNameConstants.EMAIL_USER_PROP, DisplayNameConstants.ENABLE_PROP },
					new String[] { DisplayNameConstants.EMAIL_PASSWORD_PROP },
					new String[] { DisplayNameConstants.EMAIL_RUN_USER_PROP });
		}
		if (p.startsWith("file")) {
			return new PortHelper(port, component,
					new String[] { DisplayNameConstants.MONITOR_DIR_PROP, DisplayNameConstants.WORK_DIR_PROP,
							DisplayNameConstants.COMPLETION_DIR_PROP, DisplayNameConstants.ERROR_DIR_PROP,
							DisplayNameConstants.CLUSTER_ENABLED_PROP, DisplayNameConstants.ENABLE_PROP },
					NONE, new String[] { DisplayNameConstants.RUN_USER_PROP });
		}
		return new PortHelper(port, component,
				new String[] { DisplayNameConstants.PORT_PROP, DisplayNameConstants.BIND_ADDRESS_PROP,
						DisplayNameConstants.ENABLE_PROP, DisplayNameConstants.HOST_ACCESS_MODE_PROP,
						DisplayNameConstants.HOST_LIST_PROP },
				NONE, new String[] { DisplayNameConstants.RUN_AS_USER_PROP });
	}
}
