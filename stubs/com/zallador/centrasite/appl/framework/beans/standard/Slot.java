/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a slot: a named value of a declared type held by a registry entry.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

public interface Slot {
	String getName();

	String getValue();

	String getType();
}
