package com.wm.ite.internal;

import com.wm.ite.api.PluginManager;
import com.wm.ite.api.ToolPluginInterface;

import java.util.Hashtable;

/**
 * Holds the interfaces published by the loaded tool plug-ins, by plug-in name.
 */
public class PluginManagerImpl implements PluginManager
{
	private final Hashtable toolPluginInterfaces = new Hashtable();

	public ToolPluginInterface getToolPluginInterface(String name)
	{
		// Hashtable throws on a null key, so a null name answers null instead of failing.
		if (name == null)
			return null;
		return (ToolPluginInterface) toolPluginInterfaces.get(name);
	}

	/**
	 * Forgets every loaded plug-in.
	 */
	public void unloadPlugins()
	{
		toolPluginInterfaces.clear();
	}
}
