package com.wm.ite.api;

import java.util.ResourceBundle;

/**
 * Builds the application's tool bar, ordering the buttons by the hints it is given.
 */
public interface ToolbarManager extends ApplicationService
{
	/**
	 * The bundle that orders the buttons; getHints hands back the one now in use.
	 */
	public void setHints(ResourceBundle hints);

	public ResourceBundle getHints();
}
