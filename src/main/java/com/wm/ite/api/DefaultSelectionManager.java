package com.wm.ite.api;

/**
 * The application's default selection manager.
 */
public class DefaultSelectionManager implements SelectionManager
{
	public DefaultSelectionManager()
	{
	}
}
