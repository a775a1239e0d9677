/*
 * Immutable record that pairs an AssetHandler with the name and description it was configured
 * under; all three are fixed at construction and only read back through the getters.
 */
package com.wm.app.b2b.server.deployer.handlers;

/**
 * A configured asset handler with its name and description (from assethandlers.cnf).
 */
public class AssetHandlerHolder {
	private final String name;
	private final String description;
	private final AssetHandler assetHandler;

	public AssetHandlerHolder(String name, String description, AssetHandler assetHandler) {
		this.name = name;
		this.description = description;
		this.assetHandler = assetHandler;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public AssetHandler getAssetHandler() {
		return assetHandler;
	}
}
