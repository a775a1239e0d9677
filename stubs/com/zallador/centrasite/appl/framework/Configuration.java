/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the configuration a session context is made from: bean mode,
 * registry provider and the bean types (interfaces carrying @Bean) it may create.
 */
package com.zallador.centrasite.appl.framework;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.BeanMode;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
	private BeanMode beanMode = BeanMode.BACKED;
	private StandaloneRegistryProvider registryProvider;
	private final List<Class<? extends RegistryBean>> beanTypes = new ArrayList<Class<? extends RegistryBean>>();

	public void setBeanMode(BeanMode mode) {
		this.beanMode = mode;
	}

	public BeanMode getBeanMode() {
		return beanMode;
	}

	public void setRegistryProvider(StandaloneRegistryProvider provider) {
		this.registryProvider = provider;
	}

	public StandaloneRegistryProvider getRegistryProvider() {
		return registryProvider;
	}

	/** A bean type is an interface with an implementation named by @Bean. */
	public void addBeanType(Class<? extends RegistryBean> type) throws CSAppFrameworkException {
		if (type == null || Bean.Util.implementationOf(type) == null) {
			throw new CSAppFrameworkException("not a bean type: " + type);
		}
		if (!beanTypes.contains(type)) {
			beanTypes.add(type);
		}
	}

	public List<Class<? extends RegistryBean>> getBeanTypes() {
		return beanTypes;
	}
}
