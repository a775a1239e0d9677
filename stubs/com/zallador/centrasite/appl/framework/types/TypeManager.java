/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the object types of a session: those of its configured bean types,
 * named by their @RegistryObject type name (or their interface name).
 */
package com.zallador.centrasite.appl.framework.types;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;

public class TypeManager {
	private final Configuration configuration;

	public TypeManager(Configuration configuration) {
		this.configuration = configuration;
	}

	/** The type of that name, or null when none of the bean types has it. */
	public TypeDescription getType(String name) throws CSAppFrameworkException {
		if (name == null) {
			throw new CSAppFrameworkException("no type name");
		}
		for (Class<? extends RegistryBean> type : configuration.getBeanTypes()) {
			RegistryObject ro = type.getAnnotation(RegistryObject.class);
			String typeName = (ro != null) ? ro.objectTypeName() : type.getName();
			if (name.equals(typeName) || name.equals(type.getSimpleName())) {
				return new TypeDescription(typeName, type);
			}
		}
		return null;
	}
}
