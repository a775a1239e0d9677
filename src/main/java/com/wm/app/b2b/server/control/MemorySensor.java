package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

/**
 * Periodically monitors server's memory usage. Reports percentage free to the
 * active controller. Starts repeated memory utilization monitoring tasks by
 * calling <em>init()</em> with a valid <code>IController</code>.
 *
 */
public class MemorySensor implements Runnable {
	
	  /** 
     * Name of the scheduled sensor job.
     */
    public static final String SENSOR_NAME = "Memeory Sensor";

    /**
     * JVM property name for the free memory warning threshold (percent).
     */
    public static final String WATT_KEY_MEMORY_WARNING_THRESHOLD = "watt.server.control.freeMemoryThreshold";

    /**
     * Default free memory warning threshold.
     */
     public static final int DEFAULT_MEMORY_WARNING_THRESHOLD = 5;
    
    /**
     * JVM property name for monitoring interval. Sets the interval (in mS) for
     * checking memory utilization. If not provided a default interval of 30
     * seconds is used.
     */
    public static final String WATT_KEY_MEMORY_WARNING_INTERVAL = 
        "watt.server.control.memorySensorInterval";

    /**
     * Default check interval.
     */
    public static final int DEFAULT_MEMORY_SENSOR_INTERVAL = 30 * 1000;

    /**
     * Interal, CronJob reference.
     */
    private static CronJob job = null;

    /**
     * Ref to the controller we will notify with sensor changes.
     */
    private IController ctlr = null;
    

    /**
     * This holds the last reading. A warning is logged only when the low percentage changes, so a
     * steady low reading is not repeated.
     */
    private long lastValue = -1;

    /**
     * Private Ctor. To instantiate with proper IController instantiate thru
     * MemorySensor.init(...);
     */
    private MemorySensor( IController ctlr ) 
    {
        this.ctlr = ctlr;
    }    

   /**
     * Main driver to monitor server memory utilization. 
     */
    public void run()
    {
    	if (ctlr == null)
    		return;

        // The threshold is read on every run, so changes to the property take effect without a
        // restart. A non-numeric value throws here and skips the notification.
        String memWarnStr = System.getProperty(WATT_KEY_MEMORY_WARNING_THRESHOLD, 
        									   String.valueOf(DEFAULT_MEMORY_WARNING_THRESHOLD));
 
        int memWarn = Integer.parseInt(memWarnStr);
        
        // The percentage is of the heap currently allocated, not the maximum heap. For example, 50
        // MB free of 200 MB gives 25.
        long freeMemPer = getAvailMemoryPct();

        if ( (freeMemPer <= memWarn) && (freeMemPer != lastValue) ) {

        	JournalLogger.log(19, 14, 4, new Long ( freeMemPer ) );
        }
        
        lastValue = freeMemPer;

        try {
            ctlr.notify(getIData());
        }
        catch (Throwable thr) {
            Server.logError(thr);
        }
    }
    /**
     * Initializes the memory sensor by providing a valid controller to notify.
     * The scheduled job is stored as a static, so only one sensor can be
     * initialized until it is terminated.
     *
     * @param ctlr
     *            valid, non-null controller reference. See
     *            <code>ServerController.getInstance()</code>
     */
    synchronized public static void init( IController ctlr ) {

        // Only one scheduled sensor may exist. Call terminate() before calling init() again.
        if ( job != null ) {
            throw new IllegalStateException();
        }

        MemorySensor sensor = new MemorySensor( ctlr );
  
        String intervalStr = System
                .getProperty( WATT_KEY_MEMORY_WARNING_INTERVAL,
                        String.valueOf( DEFAULT_MEMORY_SENSOR_INTERVAL ) );
  
        // A non-numeric interval throws NumberFormatException, and no job is scheduled.
        long interval = Long.parseLong(intervalStr);
       
        //now schedule the repeated sensor task
        job = new CronJob( SENSOR_NAME, sensor, 0, interval);

        Scheduler.scheduleTask(job);
    }

    /**
     * Stops the sensor.
     */
    synchronized public static void terminate() {

        Scheduler.cancelTask(job);
        job = null;
    }

    private static Runtime runtime = Runtime.getRuntime();
/**
     * convenience method for clients to create the memory event.
     *
     * @return an IData for the event.
     */
public static IData getIData() {

    	// A fresh reading is taken, so it can differ from the one run() just compared against.
    	long freeMemPer = getAvailMemoryPct();

        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();
        ic.insertAfter(ServerController.KEY_SENSOR_NAME, "MEMORY");
        ic.insertAfter("FREE_PERCENTAGE", String.valueOf(freeMemPer));

        return data;
    }

private static long getAvailMemoryPct() {
	
	long totalMem = runtime.totalMemory()/1024;
	long freeMem  = runtime.freeMemory()/1024;
	long freeMemPer = 0;

    // Values are in KB, and the guard avoids dividing by zero. The result is truncated toward
    // zero.
    if (totalMem > 0)
    	freeMemPer = (freeMem * 100) / totalMem;

    return freeMemPer;
}
}
