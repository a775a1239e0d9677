/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a registry object seen as a bean (key, name, description).
 */
package com.zallador.centrasite.appl.framework.beans;

public interface RegistryBean {

	/** The registry key, null until the bean is first stored. */
	RegistryKey getKey();

	void setKey(RegistryKey key);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
