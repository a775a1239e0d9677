/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): how beans relate to registry objects (BACKED: a bean is the
 * registry object itself, read and written through its pool).
 */
package com.zallador.centrasite.appl.framework.persistence;

public enum BeanMode {
	BACKED, DETACHED
}
