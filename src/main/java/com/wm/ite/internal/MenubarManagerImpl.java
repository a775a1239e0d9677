/*
 * Holds the menu bar hints bundle as given; getHints returns null until setHints is called.
 */
package com.wm.ite.internal;

import com.wm.ite.api.MenubarManager;

import java.util.ResourceBundle;

public class MenubarManagerImpl implements MenubarManager
{
	private ResourceBundle hints;

	public void setHints(ResourceBundle hints)
	{
		this.hints = hints;
	}

	public ResourceBundle getHints()
	{
		return hints;
	}
}
