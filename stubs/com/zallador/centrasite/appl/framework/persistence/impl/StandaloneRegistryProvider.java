/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a provider that opens its own JAXR connection to the registry at a
 * URL with a user's credentials.
 */
package com.zallador.centrasite.appl.framework.persistence.impl;

import com.centrasite.jaxr.CentraSiteConnection;

import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

public class StandaloneRegistryProvider {
	private final CentraSiteConnection connection;

	public StandaloneRegistryProvider(String url, String user, String password, boolean browserBehaviour) throws JAXRException {
		connection = new CentraSiteConnection(url);
		Set<PasswordAuthentication> credentials = new HashSet<PasswordAuthentication>();
		credentials.add(new PasswordAuthentication(user, (password == null ? "" : password).toCharArray()));
		connection.setCredentials(credentials);
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws JAXRException {
		if (!connection.isClosed()) {
			connection.close();
		}
	}
}
