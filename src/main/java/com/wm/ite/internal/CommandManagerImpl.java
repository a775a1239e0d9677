/*
 * Stores the application it is attached to and the accelerator hints bundle, and hands the bundle
 * back unchanged. getAcceleratorHints returns null until setAcceleratorHints is called.
 */
package com.wm.ite.internal;

import com.wm.ite.api.Application;
import com.wm.ite.api.CommandManager;

import java.util.ResourceBundle;

public class CommandManagerImpl implements CommandManager
{
	private Application application;
	private ResourceBundle acceleratorHints;

	public void setApplication(Application application)
	{
		this.application = application;
	}

	public void setAcceleratorHints(ResourceBundle hints)
	{
		acceleratorHints = hints;
	}

	public ResourceBundle getAcceleratorHints()
	{
		return acceleratorHints;
	}
}
