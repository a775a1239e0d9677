package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_PackageImpl;

/**
 * The bean of a package asset.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Package")
@Bean(implementation=IS_PackageImpl.class)
public interface IS_Package extends Package {

}
