/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the description of an object type the registry knows.
 */
package com.zallador.centrasite.appl.framework.types;

public class TypeDescription {
	private final String name;
	private final Class<?> beanType;

	public TypeDescription(String name, Class<?> beanType) {
		this.name = name;
		this.beanType = beanType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getBeanType() {
		return beanType;
	}
}
