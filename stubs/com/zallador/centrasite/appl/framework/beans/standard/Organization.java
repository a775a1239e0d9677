/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the organization that provides a service.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface Organization extends RegistryBean {
}
