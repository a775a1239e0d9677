/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a registry entry, with its slots (named, typed values).
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;

import java.util.Collection;

@Bean(implementation = RegistryEntryImpl.class)
public interface RegistryEntry extends RegistryBean {

	/** The live slot collection: slots added to it are stored with the bean. */
	Collection<Slot> getSlots();

	void setSlots(Collection<Slot> slots);
}
