/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a link from a registry object to an outside document.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface ExternalLink extends RegistryBean {
	String getExternalURI();

	void setExternalURI(String uri);
}
