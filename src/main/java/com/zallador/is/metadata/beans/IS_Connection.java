package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ConnectionImpl;

/**
 * The bean of a connection asset (an adapter connection): a back end reached through the server, with the connection's properties as slots.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Connection")
@Bean(implementation=IS_ConnectionImpl.class)
public interface IS_Connection extends ApplicationServer, ISNSBean, HasNSName {

}
