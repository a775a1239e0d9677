package com.wm.ite.api;

import java.util.ResourceBundle;

/**
 * Holds the application's commands and the accelerator keys suggested for them.
 */
public interface CommandManager extends ApplicationService
{
	public void setAcceleratorHints(ResourceBundle hints);

	public ResourceBundle getAcceleratorHints();
}
