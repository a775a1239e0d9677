/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a binding (access point) of a service.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface ServiceBinding extends RegistryBean {
	String getAccessURI();

	void setAccessURI(String uri);
}
