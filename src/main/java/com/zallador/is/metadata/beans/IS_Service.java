package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ServiceImpl;

/**
 * The bean of a service asset.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Service")
@Bean(implementation=IS_ServiceImpl.class)
public interface IS_Service extends Operation {

}
