package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_Type_DefinitionImpl;

import java.util.Collection;

/**
 * The bean of a document type asset, with the names of its elements.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Type_Definition")
@Bean(implementation=IS_Type_DefinitionImpl.class)
public interface IS_Type_Definition extends XMLSchema {

	/**
	 * Only element names are kept here, as strings; complex elements are linked as beans through
	 * XMLSchema.
	 */
	Collection<String> getIs_element();

	void setIs_element(Collection<String> elements);
}
