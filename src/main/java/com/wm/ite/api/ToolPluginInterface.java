package com.wm.ite.api;

/**
 * The interface a tool plug-in publishes to the application under its name.
 */
public interface ToolPluginInterface
{
}
