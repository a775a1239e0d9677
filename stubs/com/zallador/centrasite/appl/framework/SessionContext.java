/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a session on one registry provider: its bean pool and type manager.
 */
package com.zallador.centrasite.appl.framework;

import com.zallador.centrasite.appl.framework.persistence.BeanPool;
import com.zallador.centrasite.appl.framework.types.TypeManager;

public class SessionContext {
	private final Configuration configuration;
	private final BeanPool beanPool;
	private final TypeManager typeManager;

	private SessionContext(Configuration configuration) {
		this.configuration = configuration;
		this.beanPool = new BeanPool(configuration);
		this.typeManager = new TypeManager(configuration);
	}

	/** Null when the configuration names no registry provider. */
	public static SessionContext createInstance(Configuration configuration) {
		if (configuration == null || configuration.getRegistryProvider() == null) {
			return null;
		}
		return new SessionContext(configuration);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public BeanPool getCurrentBeanPool() {
		return beanPool;
	}

	public TypeManager getTypeManager() {
		return typeManager;
	}
}
