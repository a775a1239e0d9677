package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Message;
import javax.transaction.Transaction;

class ConcurrentExecutionTask extends ExecutionTask implements Runnable {
    /*
     * Pooled context whose session this task uses; it is returned to the pool
     * after processing.
     */
    private PooledConsumerContext _pooledConsumerContext;

    protected ControlledConsumerThreadPool _threadPool;

    private Transaction _xaTransaction;
    
    /**
     * When false, transacted sessions are replaced after every task rather than reused.
     */
    private static final boolean REUSE_TX_SESSION = Config.getBooleanProperty(true, "watt.server.jms.trigger.reuseJmsTxSession");

    public ConcurrentExecutionTask(ConnectionAlias alias, 
            Message[] msg, JMSTrigger trigger, int destinationIndex, PooledConsumerContext pooledConsumerContext,
            ControlledConsumerThreadPool threadPool) throws JMSSubsystemException {
        super(alias, msg, trigger, destinationIndex, pooledConsumerContext.getConsumerContext().getSession());
        _pooledConsumerContext = pooledConsumerContext;
        _threadPool = threadPool;
    }

    public ConcurrentExecutionTask(ConnectionAlias alias, 
            Message[] msg, JMSTrigger trigger, int destinationIndex, PooledConsumerContext pooledConsumerContext,
            ControlledConsumerThreadPool threadPool, Transaction xaTransaction) throws JMSSubsystemException {
        this(alias,msg,trigger,destinationIndex,pooledConsumerContext,threadPool);
        _xaTransaction = xaTransaction;
    }

    /**
     * This method will be executed when run from the thread pool.
     */
    public void run() {

        if (_xaTransaction != null) {
            try {
                // Reassociate the xaTransaction with our thread. This will
                // enroll
                // any resources as this thread processed them...
                WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
                // The failure is only logged; processing then continues without the transaction on
                // this thread.
                tm.registerThread(Thread.currentThread(), _xaTransaction);
            } catch (Throwable t) {
                JournalLogger.logError(999, 134, t);
            }
        } // else there was no transaction to associate...        

        try {
            processMessages();
        } finally {
            try {
                // The thread slot is released first, and the context is still returned even if
                // this throws.
                _threadPool.onComplete();
            } catch (Throwable t) {
                JournalLogger.logError(999, 134, "ConcurrentExecutionTask#run unable to return thread: " + t);
            }

            // Return the context to the pool.
            if(_alias.isTransacted() && !REUSE_TX_SESSION) {
                // Passes false, unlike the error paths in the consumer, which pass true.
                _pooledConsumerContext.poolReturnAndRefresh(false);
            }else{
                _pooledConsumerContext.poolReturn(false);
            }
        }
    }

}
