/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a condition on a bean property (optionally only for beans of one
 * class).
 */
package com.zallador.centrasite.appl.framework.persistence.search;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface Predicate {
	boolean matches(RegistryBean bean);
}
