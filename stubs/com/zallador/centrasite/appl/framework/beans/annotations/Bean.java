/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): names the class a bean interface is implemented by.
 */
package com.zallador.centrasite.appl.framework.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {
	Class<?> implementation();

	/** Finds the implementation of a bean type: its own @Bean, else the first one up its interfaces. */
	public static class Util {
		public static Class<?> implementationOf(Class<?> type) {
			if (type == null) {
				return null;
			}
			if (!type.isInterface()) {
				return java.lang.reflect.Modifier.isAbstract(type.getModifiers()) ? null : type;
			}
			Bean b = type.getAnnotation(Bean.class);
			if (b != null) {
				return b.implementation();
			}
			for (Class<?> sup : type.getInterfaces()) {
				Class<?> impl = implementationOf(sup);
				if (impl != null && type.isAssignableFrom(impl)) {
					return impl;
				}
			}
			return null;
		}
	}
}
