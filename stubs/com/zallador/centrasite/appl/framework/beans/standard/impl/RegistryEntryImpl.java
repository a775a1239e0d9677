/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a registry entry with its slots.
 */
package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;

import java.util.ArrayList;
import java.util.Collection;

public class RegistryEntryImpl extends RegistryBeanImpl implements RegistryEntry {
	private Collection<Slot> slots = new ArrayList<Slot>();

	public Collection<Slot> getSlots() {
		return slots;
	}

	public void setSlots(Collection<Slot> slots) {
		this.slots = (slots == null) ? new ArrayList<Slot>() : slots;
	}
}
