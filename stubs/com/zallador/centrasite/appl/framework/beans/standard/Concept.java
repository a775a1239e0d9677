/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a concept of a classification scheme (taxonomy), used to classify
 * other objects.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.impl.ConceptImpl;

@Bean(implementation = ConceptImpl.class)
public interface Concept extends RegistryBean {

	String getValue();

	void setValue(String value);
}
