/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a concept.
 */
package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

public class ConceptImpl extends RegistryBeanImpl implements Concept {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
