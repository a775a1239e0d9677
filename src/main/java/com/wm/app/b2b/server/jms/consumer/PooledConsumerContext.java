package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

//pooled item.
class PooledConsumerContext implements Comparable<PooledConsumerContext>{
    
    //--Pool functionality
    private long _id;
    volatile ConsumerContextPool _pool;
    volatile boolean _used;
    
    private ConsumerContextFactory _consumerContextFactory;
    private ConsumerContext _consumerContext;
    private long _inactiveTimeStamp = 0;
    // this is used to synchronize pool-return efforts so that we don't release everyone.
    private Object _returnSync;
    private long _insertTime = 0;
    private String _threadID;
    /**
     * Creates a new PooledConsumerContext using a ConsumerContextFactory, and 
     * sets this Pooled context's associated pool.
     * @param consumerContextFactory
     * @param pool
     */
    public PooledConsumerContext(ConsumerContextFactory consumerContextFactory, ConsumerContextPool pool) 
    throws JMSSubsystemException, ResourceUnavailableException{
        _consumerContextFactory = consumerContextFactory;
        _consumerContext = _consumerContextFactory.createConsumerContext();
        _pool = pool;
        _used = false;
        _returnSync = new Object();
    }

    void resetInsertTime() {
        _insertTime = System.currentTimeMillis();
    }
    
    public void setThreadID(String threadID){
        _threadID = threadID;
    }
    
    public void interruptActiveSession(){
        if (_threadID != null){
            ThreadManager.interrupt(_threadID);
        }
    }
    
    /**
     * If a fresh context cannot be built, the item leaves the pool instead of going back with a
     * destroyed context.
     */
    public void poolReturnAndRefresh(boolean isIdle){
        try {
            refreshConsumerContext();
            poolReturn(isIdle);            
        } catch (JMSSubsystemException e){
            poolRelease();
        }
    }
    
    public void poolReturn(boolean isIdle){
        _consumerContext.setIdle(isIdle);
        
        // Any activity clears the idle clock, so a later idle spell restarts the full timeout.
        if (isIdle == false) {
            
            // not idle? return item to the pool.
            poolReturn();
            
            // delete our timestamp indicating this item has been inactive.
            _inactiveTimeStamp = 0;
            
        } else {
            
            long now = System.currentTimeMillis();
            
            if (_inactiveTimeStamp == 0) {
                // we're idle but our timestamp is not set: its our first
                // trip: return to pool and set our time stamp
                poolReturn();
                _inactiveTimeStamp = now;
            } else {
                // check time elapsed: this consumer is idle and has been so 
                // for this many milliseconds.
                if ((now - _inactiveTimeStamp) < POOLED_CONSUMER_TIMEOUT) {
                    // less than our timeout: return to the pool    
                    poolReturn();    
                
                } else {
                    // can we release the consumer: execute
                    // a releasePool on the item.
                    synchronized(_returnSync) {
                        if (_pool.count() > _pool.getMinSize()){
                            poolRelease();
                        } else {
                            poolReturn(); // we have too few consumers:
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Only an item currently marked used is returned, so a second return or a return after release
     * does nothing.
     */
    private void poolReturn(){
        // consumes _pool.
        if (_used) {
            _pool.returnToPool(this);    
        }
    }
    
    /**
     * Clears _pool and _used after releasing, so later calls, including the one from finalize, do
     * nothing.
     */
    public void poolRelease(){
        
        // consumes _pool.
        if (_used) {
            
        	JournalLogger.logDebugPlus(2, 79, 134);
        	destroy();
            
        	_pool.release(this);
            _pool = null;
            _used = false;
        }
    }

    protected void finalize() throws Throwable{
        // release
        poolRelease();
    }
    
    /**
     * Orders by insert time: returns 1 if this item was inserted later
     * than the compared one, otherwise -1.
     */
    public int compareTo(PooledConsumerContext compare) {
        // Never returns 0, even for equal insert times, so two items never compare as equal.
        if (_insertTime > compare._insertTime){
            return 1;
        }
        return -1;
    }
    
    // inside our friendly package here we can access the
    // ConsumerContext
    ConsumerContext getConsumerContext(){
        return _consumerContext;
    }
    
    /**
     * Tears down the underlying consumerContext and creates a fresh one.
     */
    public void refreshConsumerContext() throws JMSSubsystemException {
        // The old context is destroyed first; if creating the new one throws, this item is left
        // holding a destroyed context.
        _consumerContext.destroy();
        _consumerContext = _consumerContextFactory.createConsumerContext();
    }
    
    void destroy() {
    	// kill the consumer context
        if (_consumerContext != null){
        	_consumerContext.destroy();
        }
    }
    
    public long getID(){ return _id; }
    public void setID(long id){ _id = id; }
    
    public long getInactiveTimeStamp() {
        return _inactiveTimeStamp;
    }
    public void resetInactiveTimeStamp() {
        _inactiveTimeStamp = 0;
    }
    
    // Timeout value (config) to control how long a trigger consumerPooled
    // PooledConsumerItem may lie idle in the pool before an attempt to release
    // it from the pool is made.
    private static final String POOLED_CONSUMER_TIMEOUT_PROPERTY = "watt.server.jms.trigger.pooledConsumer.timeout";
    // default: 20 seconds in milliseconds
    private static final int 	POOLED_CONSUMER_TIMEOUT_DEFAULT = 20000;
    public static final int 	POOLED_CONSUMER_TIMEOUT;
    static {
        // Clamped to 1000..20000 ms: a configured 60000 becomes 20000 and 500 becomes 1000, so the
        // timeout can never be raised above the default.
        int timeout = Config.getIntProperty(POOLED_CONSUMER_TIMEOUT_DEFAULT, POOLED_CONSUMER_TIMEOUT_PROPERTY);
        if (timeout > POOLED_CONSUMER_TIMEOUT_DEFAULT){
            timeout = POOLED_CONSUMER_TIMEOUT_DEFAULT;
        } else if (timeout < 1000) {
            timeout = 1000;
        }
        POOLED_CONSUMER_TIMEOUT = timeout;
    }
}
