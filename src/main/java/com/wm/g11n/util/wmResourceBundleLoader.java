package com.wm.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the resource bundles of the user interface for the default locale.
 */
public class wmResourceBundleLoader
{
	public static ResourceBundle getBundle(String baseName)
	{
		// Looks bundles up through this class's loader, not the caller's.
		return ResourceBundle.getBundle(baseName, Locale.getDefault(), wmResourceBundleLoader.class.getClassLoader());
	}
}
