/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the registry object type a bean interface maps to.
 */
package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegistryObject {
	String objectTypeName();
}
