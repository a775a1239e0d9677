package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ServerImpl;

/**
 * The bean of a server asset: the server the other assets are deployed on.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Server")
@Bean(implementation=IS_ServerImpl.class)
public interface IS_Server extends ApplicationServer, ISBean {

}
