package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;

/**
 * Closes a registry provider's connection when the JVM exits.
 */
class RegistryShutdownHook extends Thread {

	private final StandaloneRegistryProvider provider;

	RegistryShutdownHook(StandaloneRegistryProvider provider) {
		// The thread's name shows in thread dumps taken while the JVM exits.
		super("RegistryShutdownHook");
		this.provider = provider;
	}

	public void run() {
		try {
			// Any failure is dropped, since exit goes on regardless.
			provider.close();
		} catch (Exception e) {
			// the JVM is going away; nothing more to do
		}
	}
}
