/*
 * Stand-in for the registry's JAXR client (not to be had): a JAXR connection to the registry at a URL.
 */
package com.centrasite.jaxr;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

public class CentraSiteConnection implements Connection {
	private final String url;
	private final RegistryStore store;
	private Set credentials = new HashSet();
	private boolean closed;
	private boolean synchronous = true;

	public CentraSiteConnection(String url) throws JAXRException {
		if (url == null || url.trim().length() == 0) {
			throw new JAXRException("no registry URL");
		}
		this.url = url;
		// Objects are kept in a store inside this JVM, shared by every connection made with the
		// same URL string, and no request goes over the network, unlike a real JAXR provider,
		// which talks to a registry server.
		this.store = RegistryStore.forURL(url);
	}

	public String getURL() {
		return url;
	}

	public RegistryStore getStore() throws JAXRException {
		if (closed) {
			throw new JAXRException("connection closed");
		}
		return store;
	}

	public RegistryService getRegistryService() throws JAXRException {
		return new CentraSiteRegistryService(this);
	}

	public void close() throws JAXRException {
		closed = true;
	}

	public boolean isClosed() throws JAXRException {
		return closed;
	}

	public boolean isSynchronous() throws JAXRException {
		return synchronous;
	}

	public void setSynchronous(boolean b) throws JAXRException {
		synchronous = b;
	}

	public void setCredentials(Set credentials) throws JAXRException {
		this.credentials = (credentials == null) ? new HashSet() : credentials;
	}

	public Set getCredentials() throws JAXRException {
		return Collections.unmodifiableSet(credentials);
	}
}
