package com.zallador.is.metadata.beans;

import java.util.Collection;

/**
 * A bean that records where its asset came from.
 */
public interface HasOriginURI {

	Collection<String> getOriginURI();

	/**
	 * This is a collection, so one asset can record several origins.
	 */
	void setOriginURI(Collection<String> originURI);
}
