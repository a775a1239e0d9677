package com.wm.ite.api;

import java.util.ResourceBundle;

/**
 * Builds the application's menu bar, ordering the menus by the hints it is given.
 */
public interface MenubarManager
{
	public void setHints(ResourceBundle hints);

	public ResourceBundle getHints();
}
