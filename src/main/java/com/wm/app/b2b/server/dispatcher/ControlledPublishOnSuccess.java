package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.IControlObject;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Vector;

/**
 * This class controls aspects of 'publish on success' documents.
 * 
 *  It can be managed via the Server Controller. Registered properties
 *  include: active, min, max, stepSize, suspend/resume
 *  
 */


public class ControlledPublishOnSuccess implements IControlObject {

    
    private static final boolean debug = false;
    
    public static final String NAME = "Controlled PublishOnSuccess Control Object";
    
    /** Watt key for default maximum of documents deemed PublishOnSuccess
     * in memory. When this maximum is reached, calls to InvokeState.addDocument()
     * will be rejected.
     */
    public final static String WATT_KEY_MAX_PUBLISH_ON_SUCCESS="watt.server.control.maxPublishOnSuccess";
    
    /** system default if maximum is unspecified or does not parse into int valid value
     */
    public final static int DEFAULT_MAX_PUBLISH_ON_SUCCESS = 10000;
    
    /**
     * Created eagerly, and the static block registers it with the strategy as soon as the class
     * loads.
     */
    private static final ControlledPublishOnSuccess current = new ControlledPublishOnSuccess();
    
    static {
        ControlledPublishOnSuccessStrategy.getInstance().register(current);
    }

    /**
     * Counts documents added but not yet cleared; volatile makes it visible across threads, and
     * ++, -- and -= run under this object's lock.
     */
    private volatile int _active;   // number of documents currently queued up
    private int _stepSize;
    private int _priority;
    private boolean _suspended;
    /**
     * Only init() and setMax() set this directly; setMax() can set any value, including a negative
     * one, while the step methods keep it at 0 or above.
     */
    private int _max;               // max number of documents to be queued up
    
    private ControlledPublishOnSuccess() {
        this.init();
    }
    
    /**
     * Gets the (static) reference to this singleton.
     * 
     * @return reference to this controllable singleton.
     * 
     */
    
    public static ControlledPublishOnSuccess getInstance() {
        return current;
    }
       
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public int getStepSize() {
        return this._stepSize;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public int getMax() {
        return this._max;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public int getMin() {
        // The minimum is fixed at 0, and setMin() and stepTo() are ignored.
        return 0;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public boolean isActive() {
        return this._active > 0 ? true : false;
    }
    
   /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public int getActive() {
        return this._active;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @param min
     */
    
    public void setMin(int min) {
        // do nothing
    }
        
    /**
     * @see com.wm.control.IControlObject
     * 
     * @param p
     */
    
    public void setPriority(int p) {
        this._priority = p;

    }
    
    /**
     * This is a hard set operation.
     *  
     * @see com.wm.control.IControlObject
     *@param max
     */
    
    public void setMax(int max) {
        Object[] o = new Object[2];
        o[0] = String.valueOf(this._max);
        o[1] = String.valueOf(max);
        JournalLogger.logInfo(71, 98, NAME, o);
        this._max = max;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @param size
     */
    
    public void setStepSize(int size) {
        this._stepSize = size;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @param units
     */
     
    public void stepUp(int units) {
        // No upper bound is checked, so repeated steps can overflow int.
        this._max += units;

    }

    /**
     * @see com.wm.control.IControlObject
     * 
     * @param units
     */
    
    public void stepDown(int units) {
        this._max -= units;
        if (this._max < 0)
            this._max = 0;
    }
    
    /**
     * @see com.wm.control.IControlObject
     */
    
    public void stepUp() {
        this._max += this._stepSize;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @param value
     */
    
    public void stepTo(int value) {
        // do nothing

    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public String getIdentity() {
        return NAME;
    }
    
    /**
     * Decrements _max by the step size; _max is kept from
     * dropping below 0.
     * 
     * @see com.wm.control.IControlObject
     */
    
    public void stepDown() {
        this._max -= this._stepSize;
        if (this._max < 0)
            this._max = 0;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public boolean isSuspended() {
        return this._suspended;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     */
    
    public void suspend() {
        // while suspended, addDocument() rejects new documents
        this._suspended = true;
       JournalLogger.logInfo(69, 98, NAME);
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     */
    
    public void resume() {
        this._suspended = false;
       JournalLogger.logInfo(70, 98, NAME);
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     * @return
     */
    
    public int getPriority() {
        return this._priority;
    }
    
    /**
     * @see com.wm.control.IControlObject
     * 
     */
    
    public void reset() {
        this.init();
       JournalLogger.logInfo(72, 98, NAME);
    }

    private void init() {
        
        this._active = 0;
        this._stepSize = 0;
        this._priority = 0;
        this._suspended = false;
        try {
            // The default is passed as a string, so a missing property parses to 10000; an
            // unparseable value also falls back to 10000.
            String maxStr = Config.getProperty(String.valueOf(DEFAULT_MAX_PUBLISH_ON_SUCCESS),WATT_KEY_MAX_PUBLISH_ON_SUCCESS);
            this._max = Integer.parseInt(maxStr);
        } catch(Exception ex) {
            this._max = DEFAULT_MAX_PUBLISH_ON_SUCCESS;
        }
    }
 
    /**
     * This method is called by the dispatcher.
     * 
     * Add dispatcher message to invocation state.
     * 
     * If server controller has not suspended this object and 
     * the maximum allowable documents queued up has not been exceeded, 
     * add the dispatcher message to the invocation.
     * 
     * If controller has suspended this object or maximum allowable documents
     * queued up has been exceeded, then do not queue up and throw a comm exception.
     * 
     * @param state
     * @param dm
     * @param localPublish
     * @param isReply
     * 
     * @throws CommException
     */
    
    public void addDocument(InvokeState state, DispatcherMessage dm, boolean localPublish, boolean isReply, NSName replyDoc) throws CommException {
        if (this._suspended) {
            throw new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.CPOS_SUSPENDED,"");
        }
        // Rejects when the count has reached max, so max 0 rejects everything.
        synchronized (this) {
            if (this._active >= this._max) {
                JournalLogger.logError(73,98,dm.getMsgID());
                throw new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.CPOS_EXCEEDED,"");
            }
            // now it seems we are cleared for processing
            this._active++;
        }
        try {
            try {
                // The message is deep-copied, so later changes to dm do not reach the queued copy.
                state.addDocument(new PublishOnSuccessMessage(DispatcherMessage.deepClone(dm),localPublish,isReply,replyDoc));
            } catch (OutOfMemoryError oom) {
                
                JournalLogger.logError(77, 98);          
                
                // At most 3 retries, each after 3 seconds, so up to about 9 seconds of blocking on
                // the calling thread.
                final int maxtries = 3;    // keep to a minimum. 
                // NOTE: There is a delay of ~ 3 sec before each retry.
                int tries = 0;
                do {
                    tries++;
                    // wait some time and try again.
                    try {Thread.sleep(3000L);} catch(InterruptedException iue) {} // wait 3sec and try again
                    try {
                        state.addDocument(new PublishOnSuccessMessage(DispatcherMessage.deepClone(dm),localPublish,isReply,replyDoc));
                        JournalLogger.logError(79, 98);
                        return;
                    } catch(OutOfMemoryError oome) {
                        if (tries >= maxtries) {
                            JournalLogger.logError(78, 98);
                            throw oome;  // give up and throw exception up the chain.
                        }
                    }
                } while(true); // try again, until it succeeds or we give up.
            }
        } catch(Throwable ioe) {
            // Catches all throwables, including the rethrown OutOfMemoryError, so the count
            // matches what is queued.
            synchronized (this) { this._active--; }        // make sure outstanding count doesn't get off
            throw new CommException(ioe);
        }
    }
    
    /**
     * 
     * This method is called by invoke state.
     * 
     * Subtracts the number of documents in the invocation, from
     * the number of total documents queued up and finally
     * clears the invocation queue.
     * 
     * Checks for null invocation state & documents vector.
     * 
     * @param state
     */
    
    public void clearDocuments(InvokeState state) {

        if (state == null) {
            return;
        }
        Vector documents = state.getDocuments();
        
        if (documents == null) {
            return;
        }
        
        // 'active' update occurs here
        synchronized (this) {
            this._active -= documents.size();
            if(this._active < 0) {
                this._active=0;
            }
        }
        documents.clear();
    }
}
