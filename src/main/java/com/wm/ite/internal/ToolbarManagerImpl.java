/*
 * Keeps the application it serves and the tool bar hints bundle. Each setter replaces the stored
 * value, and getHints returns null before setHints is called.
 */
package com.wm.ite.internal;

import com.wm.ite.api.Application;
import com.wm.ite.api.ToolbarManager;

import java.util.ResourceBundle;

public class ToolbarManagerImpl implements ToolbarManager
{
	private Application application;
	private ResourceBundle hints;

	public void setApplication(Application application)
	{
		this.application = application;
	}

	public void setHints(ResourceBundle hints)
	{
		this.hints = hints;
	}

	public ResourceBundle getHints()
	{
		return hints;
	}
}
