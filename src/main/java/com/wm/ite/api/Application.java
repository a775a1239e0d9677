package com.wm.ite.api;

import java.awt.Toolkit;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The base of an integrated tool environment application: the object that owns the main frame and
 * the managers (commands, menus, tool bars, plug-ins, selection, edited objects) that tools reach
 * through it.
 */
public abstract class Application
{
	/**
	 * Hook for setting up the application's managers; subclasses extend it and call this first.
	 */
	public void initApplication()
	{
	}

	/**
	 * The toolkit of the application's display.
	 */
	public Toolkit getToolkit()
	{
		return Toolkit.getDefaultToolkit();
	}

	/**
	 * Makes the look and feel now installed the default one, so that Swing does not fall back to
	 * its own default look and feel later (for instance in another application context).
	 */
	protected void disableDefaultLookAndFeel()
	{
		// Must run after the look and feel is installed; before that it records whatever UIManager
		// holds.
		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
		if (lookAndFeel != null)
		{
			System.setProperty("swing.defaultlaf", lookAndFeel.getClass().getName());
		}
	}
}
