/*
 * Sets up or tears down the monitoring subsystem's connection settings, using JVM system
 * properties as both input and output. switchOnMAPIInitialization reads a broker host and name
 * from properties and falls back to the broker transport factory for any that are missing. From
 * the two values it builds a JNDI URL and a JMS URL, then sets the
 * "watt.server.optimize.monitoring" flag to true, or to false on any failure. Both methods persist
 * the server configuration after changing that flag.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.util.JournalLogger;

import java.io.IOException;

/**
 * Initialize settings in order to kick off MonitorAPI subsystem. Performs switch on and off of
 * MAPI init.
 */
public class MapiInitialization {
	
	/**
	 * Starts the process to enable monitoring on MAPI, using the configured
	 * broker settings or those of the broker transport.
	 */
	public static void switchOnMAPIInitialization() {
		try {
			String brokerUrl = System
					.getProperty("watt.server.optimize.broker.URL");
			String brokerName = System
					.getProperty("watt.server.optimize.broker.name");

			// If the returned factory is not a BrokerTransportFactory, the cast throws, and the
			// catch block below turns monitoring off.
			BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory
					.getFactory("BROKERTRANSPORTFACTORY");
			if (transFac != null) {
				// A value made only of whitespace counts as unset and is replaced by the
				// transport's value.
				if (brokerUrl == null || brokerUrl.trim().equalsIgnoreCase(""))
					brokerUrl = transFac.getBrokerHost();
				if (brokerName == null
						|| brokerName.trim().equalsIgnoreCase(""))
					brokerName = transFac.getBrokerName();
			} else {
				// Without a transport there is nothing to fall back on, so monitoring is disabled;
				// the finally block still saves configuration.
				JournalLogger.logError(48, 25);
				System.setProperty(
						"watt.server.optimize.monitoring",
						"false");
				return;
			}

			String mapiJndiProviderURL = null;
			String mapiJmsProviderURL = null;
			// The fallback values may still be null or empty, which leads to the disabling branch
			// below.
			if (brokerUrl != null && brokerName != null && brokerUrl.length() != 0
					&& brokerName.length() != 0) {
				StringBuffer url = new StringBuffer("broker://");
				url.append(brokerUrl);
				url.append('/');
				url.append(brokerName);
				url.append('/');
				url.append("stack");
				mapiJndiProviderURL = url.toString();
				System
						.setProperty(
								"MAPI.JNDI.PROVIDER.URL",
								mapiJndiProviderURL);
				StringBuffer jmsurl = new StringBuffer("broker://");
				jmsurl.append(brokerUrl);
				jmsurl.append('/');
				jmsurl.append(brokerName);
				jmsurl.append('/');
				jmsurl.append("analysis");
				mapiJmsProviderURL = jmsurl.toString();
				System.setProperty(
						"mapi.jms.provider.url",
						mapiJmsProviderURL);
				System.setProperty(
						"MAPI.EVENT.QUEUE.SIZE",
						"100000");
				JournalLogger.logInfo(45, 25,
						mapiJndiProviderURL, mapiJmsProviderURL);
				// The flag is set to true only after every provider property has been set.
				System.setProperty(
						"watt.server.optimize.monitoring",
						"true");
			} else {
				System.setProperty(
						"watt.server.optimize.monitoring",
						"false");
				JournalLogger.logError(46, 25, brokerUrl,
						brokerName);
				return;
			}
		} catch (Exception e) {
			// Any exception, including a failed cast or lookup, leaves monitoring disabled.
			JournalLogger.logError(47, 25, e);
			System.setProperty(
					"watt.server.optimize.monitoring",
					"false");
			return;
		} finally {
			try {
				// This runs on every exit path, including the early returns, so the flag value
				// just written gets saved; a failure to save is ignored.
				Server.saveConfiguration();
			} catch (IOException ignore) {}
		}
	}

	public static void switchOffMAPIInitialization() {
		try {
			// Boolean.getBoolean is true only if the property equals "true", ignoring case;
			// otherwise nothing is changed or saved.
			boolean doMonitoring = Boolean
					.getBoolean("watt.server.optimize.monitoring");
			if (doMonitoring) {
				System
						.setProperty(
								"watt.server.optimize.monitoring",
								"false");
				Server.saveConfiguration();
				JournalLogger.logDebug(52, 25);
			}
		} catch (Exception e) {
			JournalLogger.logError(53, 25, e);
		}
	}
}
