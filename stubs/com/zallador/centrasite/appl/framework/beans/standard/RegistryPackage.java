/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a registry package, grouping other registry objects.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryPackageImpl;

import java.util.Set;

@Bean(implementation = RegistryPackageImpl.class)
public interface RegistryPackage extends RegistryEntry {

	Set<RegistryBean> getRegistryObjects();

	void setRegistryObjects(Set<RegistryBean> objects);
}
