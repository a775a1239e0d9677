/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the common part of every bean: key, name and description.
 */
package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.RegistryKey;

public class RegistryBeanImpl implements RegistryBean {
	private RegistryKey key;
	private String name;
	private String description;

	public RegistryKey getKey() {
		return key;
	}

	public void setKey(RegistryKey key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Stored beans are the same object when their keys are equal. */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (key == null || !(o instanceof RegistryBean)) {
			return false;
		}
		return key.equals(((RegistryBean) o).getKey());
	}

	public int hashCode() {
		return (key == null) ? System.identityHashCode(this) : key.hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + key + ", " + name + "]";
	}
}
