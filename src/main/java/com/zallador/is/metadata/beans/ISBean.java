package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * A registry bean that describes an asset, found again by the asset's URI (its hasURI property).
 */
public interface ISBean extends RegistryBean {

	/**
	 * This is the key by which a published bean is found again. It has to stay the same from one
	 * extraction to the next.
	 */
	String getHasURI();

	void setHasURI(String hasURI);
}
