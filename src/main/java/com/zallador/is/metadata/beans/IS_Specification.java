package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_SpecificationImpl;

/**
 * The bean of a specification asset: a signature other services share.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Specification")
@Bean(implementation=IS_SpecificationImpl.class)
public interface IS_Specification extends XMLSchema {

}
