package com.wm.ite.util;

import java.awt.Cursor;
import java.awt.Frame;

/**
 * Shows the wait cursor on every frame of the application while it is busy. Busy calls nest: each
 * makeAllBusyByCount(true) needs a matching makeAllBusyByCount(false) before the normal cursor
 * comes back.
 */
public class BusyJHelper
{
	private static int busyCount = 0;

	public static synchronized void makeAllBusyByCount(boolean busy)
	{
		if (busy)
		{
			busyCount++;
		}
		else if (busyCount > 0)
		{
			busyCount--;
		}
		Cursor cursor = Cursor.getPredefinedCursor(busyCount > 0 ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
		// Fetched on every call, so frames opened since the last call get the cursor too.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
		{
			frames[i].setCursor(cursor);
		}
	}
}
