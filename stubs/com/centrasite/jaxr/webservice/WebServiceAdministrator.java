/*
 * Stand-in for the registry's JAXR client (not to be had): administers registered web services.
 */
package com.centrasite.jaxr.webservice;

import com.centrasite.jaxr.JAXRAccessor;
import com.centrasite.jaxr.RegistryStore;

import javax.xml.registry.JAXRException;

public class WebServiceAdministrator {
	private final JAXRAccessor accessor;

	public WebServiceAdministrator(JAXRAccessor accessor) {
		this.accessor = accessor;
	}

	/** Removes the web service with that key; false when there is none. */
	public boolean removeServiceByID(String id) throws JAXRException {
		RegistryStore store = accessor.getConnection().getStore();
		synchronized (store) {
			if (store.get(id) instanceof WebServiceRegistrator.RegisteredWebService) {
				store.remove(id);
				return true;
			}
			return false;
		}
	}
}
