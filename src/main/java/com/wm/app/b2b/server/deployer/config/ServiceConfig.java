/*
 * Immutable service name whose equality and hash follow the name, so equal names collapse in sets;
 * a null name equals only another null name.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

/**
 * A service a component offers, by name.
 */
public class ServiceConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public ServiceConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	public boolean equals(Object obj) {
		return (obj instanceof ServiceConfig)
				&& (name == null ? ((ServiceConfig) obj).name == null : name.equals(((ServiceConfig) obj).name));
	}
}
