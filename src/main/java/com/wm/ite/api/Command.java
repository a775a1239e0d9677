package com.wm.ite.api;

/**
 * A command of the application. Commands reach the application through the one shared
 * reference, which the application sets before it builds its managers.
 */
public abstract class Command
{
	/**
	 * Null until the application sets it.
	 */
	public static Application theApplication;
}
