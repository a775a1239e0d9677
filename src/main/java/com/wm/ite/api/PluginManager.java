package com.wm.ite.api;

/**
 * Holds the application's tool plug-ins.
 */
public interface PluginManager
{
	/**
	 * The interface the plug-in of the given name publishes, or null.
	 */
	public ToolPluginInterface getToolPluginInterface(String name);

	public void unloadPlugins();
}
