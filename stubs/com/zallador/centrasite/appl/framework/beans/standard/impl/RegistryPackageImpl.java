/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a registry package and its member objects.
 */
package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryPackage;

import java.util.HashSet;
import java.util.Set;

public class RegistryPackageImpl extends RegistryEntryImpl implements RegistryPackage {
	private Set<RegistryBean> registryObjects = new HashSet<RegistryBean>();

	public Set<RegistryBean> getRegistryObjects() {
		return registryObjects;
	}

	public void setRegistryObjects(Set<RegistryBean> objects) {
		this.registryObjects = (objects == null) ? new HashSet<RegistryBean>() : objects;
	}
}
