/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): makes the standard registry objects (slots) for a provider.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.standard.impl.SlotImpl;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;

public class StandardMappingManager {
	private final StandaloneRegistryProvider provider;

	public StandardMappingManager(StandaloneRegistryProvider provider) {
		this.provider = provider;
	}

	/** A slot needs a name; its type defaults to a string. */
	public Slot createSlot(String name, String value, String type) throws CSAppFrameworkException {
		if (name == null || name.length() == 0) {
			throw new CSAppFrameworkException("a slot needs a name");
		}
		return new SlotImpl(name, value, (type == null) ? "xs:string" : type);
	}

	public StandaloneRegistryProvider getProvider() {
		return provider;
	}
}
