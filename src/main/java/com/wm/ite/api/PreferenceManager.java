package com.wm.ite.api;

/**
 * The application's preference service.
 */
public class PreferenceManager
{
	/**
	 * Holds no state, so an instance needs nothing passed in to be made.
	 */
	public PreferenceManager()
	{
	}
}
