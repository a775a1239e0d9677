package com.wm.ite.resources;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages of the integrated tool environment, with their arguments formatted in.
 */
public class ITEUtil
{
	private static final String BUNDLE_NAME = "com.wm.ite.resources.ITEMessages";

	public static String msg(String key)
	{
		return format(key, new Object[0]);
	}

	public static String msg(String key, String arg)
	{
		return format(key, new Object[] {arg});
	}

	public static String msg(String key, String arg1, String arg2)
	{
		return format(key, new Object[] {arg1, arg2});
	}

	/**
	 * A number as the current locale writes it.
	 */
	public static String formatNumber(int number)
	{
		// Grouping follows the default locale: 12345 gives "12,345" under an English locale.
		return NumberFormat.getIntegerInstance().format(number);
	}

	private static String format(String key, Object[] args)
	{
		String pattern;
		try
		{
			pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		}
		catch (MissingResourceException e)
		{
			// An unknown key shows as itself, so the text still tells what was meant.
			return key;
		}
		// Even with no arguments the pattern goes through MessageFormat, so a lone apostrophe
		// drops out and braces must pair.
		return MessageFormat.format(pattern, args);
	}
}
