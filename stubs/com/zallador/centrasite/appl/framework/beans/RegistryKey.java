/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the key of a registry object.
 */
package com.zallador.centrasite.appl.framework.beans;

public class RegistryKey {
	private final String id;

	public RegistryKey(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean equals(Object o) {
		return (o instanceof RegistryKey) && id.equals(((RegistryKey) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
