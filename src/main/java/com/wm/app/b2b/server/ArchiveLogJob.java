/*
 * Rotates the server logs when run, using the strategy named by the watt.server.logRotate
 * property. Two static helpers give the initial delay and the repeat period in milliseconds, and
 * configuration properties can override either one.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Debug2;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ArchiveLogJob
	implements Runnable
{
	public static final int INITIAL_INTERVAL_MSG = 1;
	public static final int INITIAL_INTERVAL_ERR = 2;
	public static final int INTERVAL_MSG = 3;
	public static final int INTERVAL_ERR = 4;
	
	@Override
	public void run() 
	{
		
		String logrotate = Config.getProperty("rename", "watt.server.logRotate");
		
		// The default is "rename". Any value other than "rename" or "move" makes a run do nothing.
		if(logrotate.equalsIgnoreCase("rename") )
		{
			String rotationid = LogManager.rotateDaily(true);
	   		Debug2.rotate(rotationid);
		}
		
 		else if(logrotate.equalsIgnoreCase("move") )
		{
 			File archiveLoc = LogManager.rotateDaily();
 			Debug2.rotate(archiveLoc);
		}		
		
	}
	
	
	public static long getTimeUntilFirstRecycle()
	{
		GregorianCalendar now = new GregorianCalendar();
		// Counts the whole minutes to midnight and ignores seconds. At 22:15 this gives
		// (24-22-1)*60+(60-15)=105 minutes, or 6,300,000 ms.
		int tillTomorrow = (24 - now.get(Calendar.HOUR_OF_DAY) - 1 ) * 60 + (60 - now.get(Calendar.MINUTE) );
		
		tillTomorrow *= 60000;
		
		// An explicitly configured first interval overrides the time until midnight
		String test = Config.getProperty("watt.server.logRotateFirstInterval");
		int testinterval = 0;
		if ( test != null )
		{
			try
			{
				// The property value is used directly as milliseconds. A non-integer value logs a
				// warning and keeps the computed value.
				testinterval = Integer.valueOf(test);
				tillTomorrow = testinterval;
				JournalLogger.logInfo(INITIAL_INTERVAL_MSG, 35, Integer.toString(testinterval));
				
			}
			catch(NumberFormatException nfe)
			{
				JournalLogger.logWarning(INITIAL_INTERVAL_ERR, 35, test);
			}
		}
		
		return tillTomorrow;
		
	}
	
	
	public static long getInterval()
	{
		// Defaults to one day unless an interval is configured
		long interval = 86400000L;
		// Overrides the default of 86400000 ms, which is 24 hours. Values beyond int range fail
		// Integer.valueOf and fall back to one day.
		String test = Config.getProperty("watt.server.logRotateInterval");
		long testinterval = 0;
		if ( test != null )
		{
			try
			{
				testinterval = Integer.valueOf(test);
				interval = testinterval;
				JournalLogger.logInfo(INTERVAL_MSG, 35, Long.toString(testinterval));
			}
			catch(NumberFormatException nfe)
			{
				JournalLogger.logWarning(INTERVAL_ERR, 35, test);
			}
		}
		return interval;
	}
}
