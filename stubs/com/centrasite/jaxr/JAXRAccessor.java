/*
 * Stand-in for the registry's JAXR client (not to be had): access to a registry's service over a connection (given, or opened
 * with a URL and credentials).
 */
package com.centrasite.jaxr;

import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Set;

import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

public class JAXRAccessor {
	private final CentraSiteConnection connection;
	private final boolean ownConnection;

	public JAXRAccessor(CentraSiteConnection connection) {
		this.connection = connection;
		this.ownConnection = false;
	}

	public JAXRAccessor(String url, String user, String password, boolean browserBehaviour) throws JAXRException {
		this.connection = new CentraSiteConnection(url);
		Set<PasswordAuthentication> credentials = new HashSet<PasswordAuthentication>();
		credentials.add(new PasswordAuthentication(user, (password == null ? "" : password).toCharArray()));
		this.connection.setCredentials(credentials);
		this.ownConnection = true;
	}

	public CentraSiteConnection getConnection() {
		return connection;
	}

	public RegistryService getRegSrv() throws JAXRException {
		return connection.getRegistryService();
	}

	/** Closes the connection only when this accessor opened it. */
	public void close() {
		if (ownConnection) {
			try {
				connection.close();
			} catch (JAXRException e) {
				// already unusable
			}
		}
	}
}
