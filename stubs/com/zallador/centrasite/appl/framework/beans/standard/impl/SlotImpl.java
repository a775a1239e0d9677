/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a slot value.
 */
package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.Slot;

public class SlotImpl implements Slot {
	private final String name;
	private final String value;
	private final String type;

	public SlotImpl(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return name + "=" + value;
	}
}
