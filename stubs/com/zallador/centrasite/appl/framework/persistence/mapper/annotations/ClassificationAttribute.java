/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): maps a bean property to a classification attribute.
 */
package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ClassificationAttribute {
	Class<?> targetType(); String attributeName();
}
