/*
 * Stand-in for the registry's JAXR client (not to be had): the registry service of a connection. It offers the caller (the
 * connection's user); the JAXR query and life cycle managers are not part of the stand-in.
 */
package com.centrasite.jaxr;

import java.net.PasswordAuthentication;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.CapabilityProfile;
import javax.xml.registry.DeclarativeQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Organization;

public class CentraSiteRegistryService implements RegistryService {
	private final CentraSiteConnection connection;

	public CentraSiteRegistryService(CentraSiteConnection connection) {
		this.connection = connection;
	}

	public CentraSiteConnection getConnection() {
		return connection;
	}

	/** The user of the connection. */
	public Caller getCaller() throws JAXRException {
		String name = null;
		for (Object o : connection.getCredentials()) {
			if (o instanceof PasswordAuthentication) {
				name = ((PasswordAuthentication) o).getUserName();
			}
		}
		return new Caller(name);
	}

	/** A registry user; the stand-in keeps no organizations, so a user belongs to none. */
	public static class Caller {
		private final String name;

		Caller(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Organization getOrganization() throws JAXRException {
			return null;
		}
	}

	public CapabilityProfile getCapabilityProfile() throws JAXRException {
		throw new UnsupportedCapabilityException("capability profile");
	}

	public BusinessLifeCycleManager getBusinessLifeCycleManager() throws JAXRException {
		throw new UnsupportedCapabilityException("business life cycle manager");
	}

	public BusinessQueryManager getBusinessQueryManager() throws JAXRException {
		throw new UnsupportedCapabilityException("business query manager");
	}

	public DeclarativeQueryManager getDeclarativeQueryManager() throws JAXRException, UnsupportedCapabilityException {
		throw new UnsupportedCapabilityException("declarative query manager");
	}

	public BulkResponse getBulkResponse(String requestId) throws JAXRException {
		throw new UnsupportedCapabilityException("bulk responses");
	}

	public ClassificationScheme getDefaultPostalScheme() throws JAXRException {
		return null;
	}

	public String makeRegistrySpecificRequest(String request) throws JAXRException {
		throw new UnsupportedCapabilityException("registry specific requests");
	}
}
