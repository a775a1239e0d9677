/*
 * Stand-in for the registry's JAXR client (not to be had): registers a web service from its WSDL in the registry: the service
 * object keeps the WSDL URL, its organization and product concept; its key is returned.
 */
package com.centrasite.jaxr.webservice;

import com.centrasite.jaxr.JAXRAccessor;

import java.util.UUID;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;

public class WebServiceRegistrator {
	private final String wsdlURL;
	private final JAXRAccessor accessor;
	private Organization organization;
	private String productConcept;

	public WebServiceRegistrator(String wsdlURL, JAXRAccessor accessor) {
		this.wsdlURL = wsdlURL;
		this.accessor = accessor;
	}

	public void setOrganization(Organization org) {
		this.organization = org;
	}

	public void setProductConcept(String concept) {
		this.productConcept = concept;
	}

	public String register() throws JAXRException {
		if (wsdlURL == null || wsdlURL.length() == 0) {
			throw new JAXRException("no WSDL URL");
		}
		String key = "uddi:" + UUID.randomUUID();
		accessor.getConnection().getStore().put(key, new RegisteredWebService(key, wsdlURL, organization, productConcept));
		return key;
	}

	/** A web service as the registry keeps it. */
	public static class RegisteredWebService {
		public final String key;
		public final String wsdlURL;
		public final Organization organization;
		public final String productConcept;

		RegisteredWebService(String key, String wsdlURL, Organization organization, String productConcept) {
			this.key = key;
			this.wsdlURL = wsdlURL;
			this.organization = organization;
			this.productConcept = productConcept;
		}
	}
}
