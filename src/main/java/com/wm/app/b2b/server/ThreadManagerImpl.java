package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.tx.TXJobId;

import java.util.Hashtable;

/** 
  * Default service thread manager implementation.
  */
public class ThreadManagerImpl implements IControlObject { 
    /**
     * The pool and job table exist only after one of the init methods runs; every pool call below
     * depends on that.
     */
    private TMThreadPool pool;
    private Hashtable jobs;
    private int threadPriority = 5;
    private int stepsize = 10;
    private int saveMax, saveMin;
    private String id = "Default";
    /* control functions */
    private LatchedSemaphore controlLatch = new LatchedSemaphore(true);

    public void init() {
	// Reads min and max from system properties (defaults 10 and 75). A non-numeric value in either
	// one resets both to the defaults.
	int tPoolMin = 0;
	int tPoolMax = 0;
	try {
	    tPoolMin = Integer.parseInt(System.getProperty("watt.server.threadPoolMin", "10"));
	    tPoolMax = Integer.parseInt(System.getProperty("watt.server.threadPool", "75"));
	} catch (Exception e) {
	    // Just use the defaults if we get here...
	    tPoolMin = Integer.parseInt("10");
	    tPoolMax = Integer.parseInt("75");
	}
	// Reset the in memory config values to what will actually be used
	Config.setProperty("watt.server.threadPoolMin", String.valueOf(tPoolMin));
	// The values actually used are written back to Config, so the in-memory config never shows an
	// unparsable or absent setting.
	Config.setProperty("watt.server.threadPool", String.valueOf(tPoolMax));
	init(tPoolMin,tPoolMax);
	// reset() restores these startup bounds. Calling init(int,int) directly leaves both at 0.
	saveMax = tPoolMax;
	saveMin = tPoolMin;
    } 
    
    public void init (int min, int max) {
        // Replaces any previous pool and starts an empty job table, so ids from earlier jobs are
        // no longer found by interrupt().
        pool = new TMThreadPool(min, max);
	pool.setThreadManagerImpl(this);
	jobs = new Hashtable();
    } 
    
    public void setId(String id) {
	this.id = id;
    }

    public String getId() {
	return id;
    }


    /** set the quiet time minimum pool size
      */
    public void setPoolMin (int minPool) {
    	pool.setBounds(minPool, pool.getMaxSize());
    } 

    /** set the maximum pool size
      */
    public void setPoolMax (int maxPool) {
        pool.setBounds(pool.getMinSize(), maxPool);
    } 
    
    /** set the minimum and maximum pool size
      * @param minPool minimum pool size, during quiet time
      * @param maxPool maximum pool size.
      */
    public void setBounds(int minPool, int maxPool) {
    	pool.setBounds(minPool, maxPool);
    } 
    
    /** return the  minimum size for the pool
      */
    public int getPoolMin () {
    	return pool.getMinSize();
    } 
    
    /** return the maximum size for the pool
      */
    public int getPoolMax () {
    	return pool.getMaxSize();
    } 

    /** set the priority for all new threads
      */
    public void setPriority (int threadPriority) {
	// runTarget reads this on each call, so a change affects only threads handed out afterwards.
	this.threadPriority = threadPriority;
    } 

    /** launch thread to run Runnable.  If no threads are available,
      * it will throw an IS threadoverflow exception.
      * @exception ISRuntimeException thread overflow.
      */
    public String runTarget (Runnable target)  {
	// Waits 0 when allocating and uses the current default priority.
	return runTarget(target, 0, threadPriority);
    } 
    
    /** launch thread to run Runnable.  If no threads are available,
      * it will throw an IS threadoverflow exception.
      * @exception ISRuntimeException thread overflow.
      */
    public String runTarget (Runnable target, long time) {
	return runTarget(target, time, threadPriority);
    }
    
    /** launch thread with specific priority to run Runnable.
     * If no threads are available, it will throw an
     * IS threadoverflow exception.
     * @exception ISRuntimeException thread overflow.
      */
    public String runTarget (Runnable target, long time, int priority) 
								throws ISRuntimeException {
	TMPooledThread newThread;
	String id = null;
	try {
	    // Blocks while suspend() holds the latch reset. The latch starts signaled, so a new
	    // manager accepts work at once. Any exception from the wait is ignored and allocation goes
	    // ahead.
	    controlLatch.semWait();
	} catch (Exception e) {
	}
	newThread = (TMPooledThread)pool.allocate(time);
	// A null thread means the pool had none to give within the wait time; it is reported as
	// SRV_NO_THREAD.
	if (newThread == null) {
	    throw new ISRuntimeException(
		ServerExceptionBundle.SRV_NO_THREAD,
		"com.wm.app.b2b.server.resources.ServerExceptionBundle");
	}
	id = TXJobId.get();
	newThread.setId(id);
	newThread.setPriority(priority);
	// The job is registered before its target starts, so the entry exists when the job can end and
	// call cleanup(id).
	jobs.put(id,newThread);
	newThread.runTarget(target);
	return id;
    }

    public ThreadPool getThreadPool () {
        return pool;
    } 

    /**
     * A null id is ignored; removing an unknown id does nothing.
     */
    void cleanup (String id) {
	if (id != null) {
	    jobs.remove(id);
	}
    }

    public void interrupt(String id) {
	// No job id (nothing was started under one) interrupts nothing, as cleanup takes it.
	TMPooledThread pt = id == null ? null : (TMPooledThread)jobs.get(id);
	if (pt != null) {
	    // The entry is removed before the interrupt, so a repeat interrupt with the same id does
	    // nothing.
	    cleanup(id);
	    pt.interrupt();
	}
    }

    public int getActive() throws com.wm.control.ControlException {
	return pool.used();
    }
    
    public int getMax() throws com.wm.control.ControlException {
	return pool.getMaxSize();
    }

    public int getMin() throws com.wm.control.ControlException {
	return pool.getMinSize();
    }

    public int getStepSize() throws com.wm.control.ControlException {
	return stepsize;
    }

    /**
     * Returns true if this control object is currently active or false if it is
     * not.
     * @return Whether - active or not.
     * @exception ControlException Operation failed.
     */
    public boolean isActive() throws com.wm.control.ControlException {
	return !isSuspended();
    }

    /**
     * Returns true if this control object is currently suspended and false if
     * it is not.
     * @return Whether - suspended or not.
     * @exception ControlException Operation failed.
     */
    public boolean isSuspended() throws com.wm.control.ControlException {
	// Suspended means the latch is not signaled: suspend() resets it and resume() posts it.
	return !controlLatch.isSignaled();
    }

    public void setMax(int max) throws com.wm.control.ControlException {
	setPoolMax(max);
    }

    public void setMin(int min) throws com.wm.control.ControlException {
	setPoolMin(min);
    }

    public void setStepSize(int size) throws com.wm.control.ControlException {
	stepsize = size;
    }

    /**
     * Sets the maximum pool size to the desired level if it is positive,
     * then logs the current maximum.
     * @param value Desired step level.
     * @exception ControlException Operation failed.
     */
    public void stepTo(int value) throws com.wm.control.ControlException {
    	// A value of zero or less leaves the maximum unchanged, but the current maximum is still
    	// logged.
    	if (value > 0) 
    		setPoolMax(value);
        Object[] args = {this.getId(), Integer.toString(this.getPoolMax())};
        JournalLogger.logDebug(46, 14, args);
    }

    /**
     * Returns a String identity that uniquely represents this resource amongst
     * resources of the same type.
     * @return String identity.
     * @exception ControlException Operation failed.
     */
    public String getIdentity() throws com.wm.control.ControlException {
         return pool.getPoolName();
    }

    /**
     * Returns the priority used for new threads.
     * @return Priority.
     */
    public int getPriority() {
	return threadPriority;
    }

    /**
     * Resets the control object to its default state.
     * @exception ControlException Operation failed.
     */
    public void reset() throws com.wm.control.ControlException {
	// Restores the default step and the bounds saved by init(). Max is set before min, and each
	// call keeps the pool's other bound as it stands at that moment.
	stepsize = 10;
        setPoolMax(saveMax);
        setPoolMin(saveMin);
    }

    /**
     * Resumes operation of this control object.
     * @exception ControlException Operation failed.
     */
    public void resume() throws com.wm.control.ControlException {
	controlLatch.semPost();
    }

    /**
     * Steps the resource down the equivalent of 'default step' levels of
     * capacity or power.
     * @exception ControlException Operation failed.
     */
    public void stepDown() throws com.wm.control.ControlException {
        stepDown(stepsize);
    }

    /**
     * Steps the resource down the equivalent of 'units' levels of capacity or
     * power.
     * @param units Number of steps to take.
     * @exception ControlException Operation failed.
     */
    public void stepDown(int units) throws com.wm.control.ControlException {
        // Example: max 75, units 10 gives 65. With units 80 the result is clamped to 0 and then
        // rejected, leaving the maximum unchanged. Negative units raise the maximum.
        int newmax = pool.getMaxSize() - units;
        if (newmax < 0) {
            newmax = 0;
        }
        if (newmax < getPoolMin() || newmax == 0) {
                String[] str = new String[2];
                str[0] = Integer.toString(newmax);
                str[1] = Integer.toString(getPoolMin());
                throw new ControlException(ServerExceptionBundle.THREADPOOLERR1, 
                                           "com.wm.app.b2b.server.resources.ServerExceptionBundle",
                                            str);
        }
        setPoolMax(newmax);
        Object[] args = {this.getId(), Integer.toString(units), Integer.toString(newmax)};
        JournalLogger.logDebug(45, 14, args);
    }

    /**
     * Steps the resource up the equivalent of 'default step' levels of
     * capacity or power.
     * @exception ControlException Operation failed.
     */
    public void stepUp() throws com.wm.control.ControlException {
	stepUp(stepsize);
    }

    /**
     * Steps the resource up the equivalent of 'units' levels of capacity or
     * power.
     * @param units Number of steps to take.
     * @exception ControlException Operation failed.
     */
    public void stepUp(int units) throws com.wm.control.ControlException {
        // There is no upper limit. The clamp only applies to negative units or int overflow; for
        // example 75 + Integer.MAX_VALUE wraps negative and becomes 0.
        int newmax = pool.getMaxSize() + units;
        if (newmax < 0) {
            newmax = 0;
        }
        setPoolMax(newmax);
        Object[] args = {this.getId(), Integer.toString(units), Integer.toString(newmax)};
        JournalLogger.logDebug(44, 14, args);
    }

    /**
     * Suspends operation of this control resource.
     * @exception ControlException Operation failed.
     */
    public void suspend() throws com.wm.control.ControlException {
	controlLatch.semReset();
    }

}
