package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;

/**
 * Thread that periodically monitors thread pool utilization. Reports 
 * percentage free to the controller. Starts thread pool utilization 
 * monitoring by calling <em>init()</em> with a valid <code>IController</code>. 
 *
 */
public class ThreadPoolSensor extends Thread 
{
    /** 
     * Key for the percentage of inactive threads in the sensor data.
     */
    public final static String KEY_INACTIVE_PERCENTAGE = "INACTIVE_PERCENTAGE";

    /** 
     * KEY (name) to make the sensor data uniform across sensors.
     */
    public final static String SENSOR_NAME = "THREADS";

     /**
     * JVM system property key for thread monitoring interval. Sets the interval (in mS) for
     * checking thread utilization. If not provided a default interval is used.
     */
    public final static String WATT_KEY_INTERVAL = "watt.server.control.threadSensorInterval";

    /**
     * Default check interval.
     */
    public static final long DEFAULT_INTERVAL = 2 * 1000;

     /**
     * The JVM property key that identifies the percentage free threshold. 
     * A message is logged if <code>percentage free</code> falls below this threshold.
     */
    public final static String WATT_KEY_THRESHOLD = "watt.server.control.serverThreadThreshold";

    /**
     * Default warning threhold if not provided via JVM property thru <code>ThreadPoolSensor.WATT_KEY_THRESHOLD</code>.
     */
    public final static int DEFAULT_WARN_THRESHOLD = 15;

    /** 
     * Sensor thread name.
     */
    public final static String CRON_NAME = "Thread Pool Sensor"; 

     /**
     * Reference to the controller to which we will report.
     */
    private IController ctlr = null;
    
    // controls execution
    private boolean gRunning = true;
    
    // last percentage free value 
    private int lastPctFree = -1;

    /**
     * One sensor thread at a time. init() refuses to run again until terminate() clears this.
     */
    private static ThreadPoolSensor gThreadPoolSensor = null;

    private static long gInterval = 0;
       
    /** 
     * Private Ctor. To instantiate with proper IController instantiate thru
     * ThreadPoolSensor.init(...);
     */
    private ThreadPoolSensor(IController ctlr) 
    {
        this.ctlr = ctlr;
    }
    
    /**
     * Main driver to monitor server thread utilization.
     */ 
    public void run()
    {
        if (ctlr == null)
            return;

        while (gRunning) 
        {       
        		// The threshold is re-read every pass. A non-numeric value throws and ends the
        		// thread.
        		String warnPctStr = System.getProperty(WATT_KEY_THRESHOLD, String.valueOf(DEFAULT_WARN_THRESHOLD));
          
        		int warnPct = Integer.parseInt(warnPctStr);
            
            int currPctFree = getPctFree();

            // A warning is logged on each change while below the threshold. Recovery is logged
            // once, and lastPctFree returns to -1 so the next drop logs again.
            if (currPctFree < warnPct) {
                // only log the warning if it is different from last time
                if (currPctFree != lastPctFree) {
                    JournalLogger.log(20, 14, 4, String.valueOf(currPctFree));
                    lastPctFree = currPctFree;
                }
            }
            else {
                // if percentage was below the warning level, but it is now at a tolerable level, log a message and reset the last tolerable percentage 
                // free value to -1... i.e., an initial state
                if (lastPctFree != -1) { 
                    JournalLogger.log(23, 14, 4, String.valueOf(currPctFree));
                    lastPctFree = -1;
                }        
            }

            try {
                ctlr.notify(getIData());
            }
            catch (Throwable thr) {
                Server.logError(thr);
            }
            
            try {
                // An interrupt during the sleep ends the loop.
                Thread.sleep(gInterval);
            }
            catch (InterruptedException e) {
                gRunning = false;
            }
        }
    }

    private void setRunning(boolean b) {
        gRunning = b;
    }
    
    /**
     * <p>Initializes the thread pool utilization sensor by providing a valid controller 
     * to notify. Also determines the monitoring interval from the server configuration. The
     * default is used if this property is not set.
     * 
     * @param ctlr valid, non-null controller reference. Retrieve this value
     * from <code>ServerController.getInstance()</code>. 
     */
    public synchronized static void init(IController ctlr) 
    {
        if (gThreadPoolSensor != null) 
            throw new IllegalStateException();
        
        gThreadPoolSensor = new ThreadPoolSensor(ctlr);
            
        // The interval is static, so a later init() call also sets the interval for that new
        // thread. An unparsable value keeps the 2000 ms default.
        gInterval = DEFAULT_INTERVAL;
            
        String itvl = Config.getProperty(WATT_KEY_INTERVAL);
        if (itvl != null && itvl.length() > 0) {
            try {
                gInterval = Long.parseLong(itvl);
            } 
            catch (NumberFormatException nfe) {
                // default will be used in the case of error
            }
        }
              
        gThreadPoolSensor.setName(CRON_NAME);
        // This is a daemon thread, so it does not hold the JVM open at shutdown.
        gThreadPoolSensor.setDaemon(true);
        
        gThreadPoolSensor.start();
    }
    
    /**
     * Stops the sensor. The sensor thread exits after its current sleep.
     */
    public synchronized static void terminate() {
        // Throws NullPointerException if init() was never called. The thread exits only after
        // finishing its current sleep and pass.
        gThreadPoolSensor.setRunning(false);
        gThreadPoolSensor = null;
    }
    
    
    /**
     * convenience method for clients to create the thread utilization event.
     * @return an IData for the event.
     */
    public static IData getIData() 
    {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();

        ic.insertAfter(ServerController.KEY_SENSOR_NAME, SENSOR_NAME);
        ic.insertAfter(KEY_INACTIVE_PERCENTAGE, String.valueOf( getPctFree() ) );
        ic.destroy();
        return data;
    }
    
    
    /* convenience method to fetch system's thread pool statistics. */
    static int getPctFree()
    {
    		ThreadPool pool = ThreadManager.getThreadPool();
    		// With no pool, 100 is reported so that no shortage is signalled.
    		if (pool == null)
    			return 100;
    		
    		int max = pool.getMaxSize();
    		if (max <= 0)
    			return 0;
    		
    		int used = pool.used();
    		// Over-use is clamped to 0 free. For example, with a max of 20 and 15 used, free is
    		// 25.
    		if (used > max)
    			return 0;

    		return (max - used) * 100 / max; 
    }

}
