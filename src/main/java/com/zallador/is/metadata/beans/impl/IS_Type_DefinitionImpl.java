package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Type_Definition;

import java.util.Collection;

/**
 * This class represents the implementation of the webMethods View of a IS_Type_Definition
 */
public class IS_Type_DefinitionImpl extends XMLSchemaImpl implements IS_Type_Definition {

				/**
				 * Package-private field with no copying; the collection passed in is shared.
				 */
				Collection<String> Is_element;

				public Collection<String> getIs_element() {
					return this.Is_element;
				}
				
				public void setIs_element(Collection<String> elements) {
					this.Is_element = elements;
				}

}
