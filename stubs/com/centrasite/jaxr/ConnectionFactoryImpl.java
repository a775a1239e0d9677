/*
 * Stand-in for the registry's JAXR client (not to be had): the connection factory JAXR finds through the system property
 * javax.xml.registry.ConnectionFactoryClass; the registry is named by javax.xml.registry.queryManagerURL.
 */
package com.centrasite.jaxr;

import java.util.Collection;
import java.util.Properties;

import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.FederatedConnection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;

public class ConnectionFactoryImpl extends ConnectionFactory {
	private Properties properties = new Properties();

	public void setProperties(Properties p) throws JAXRException {
		properties = (p == null) ? new Properties() : p;
	}

	public Properties getProperties() throws JAXRException {
		return properties;
	}

	public Connection createConnection() throws JAXRException {
		return new CentraSiteConnection(properties.getProperty("javax.xml.registry.queryManagerURL"));
	}

	public FederatedConnection createFederatedConnection(Collection connections) throws JAXRException {
		throw new UnsupportedCapabilityException("federated connections");
	}
}
