package com.wm.g11n.ui;

/**
 * Trace output of the globalization code. A message is printed when its level is at most the
 * level set by the system property "wm.g11n.debug" (0, the default, prints nothing).
 */
public class DEBUG
{
	/**
	 * Read once, when the class loads; a value that is not an integer counts as 0.
	 */
	private static final int LEVEL = Integer.getInteger("wm.g11n.debug", 0).intValue();

	public static void println(String message, int level)
	{
		if (level <= LEVEL)
		{
			System.err.println(message);
		}
	}
}
