package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.JournalLogger;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.transaction.Transaction;

class ConcurrentConsumer extends Consumer {

    private ConsumerContextPool _sessionPool;
    
    // zero numbased index defining which throttled thread ID the consumer
    // represents
    private int _consumerIndex;

    protected ConcurrentConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool,
            ConsumerContextFactory contextFactory, int consumerIndex) throws JMSSubsystemException,
            ResourceUnavailableException {
        super(alias, trigger, threadPool, contextFactory);
        _consumerIndex = consumerIndex;
        // The pool starts with one context and grows up to this consumer's share of the throttled
        // threads.
        _sessionPool = new ConsumerContextPool(1 /* initSize */, _trigger.getTotalThrottledThreads(consumerIndex),
                this);
    }

    protected void receiveMessages() throws Exception {

        boolean msgFound = false;
        boolean msgProcessed = false;
        boolean resourceReturned = false;
        
        PooledConsumerContext pooledConsumerContext = null;
        pooledConsumerContext = _sessionPool.allocate();
        if (pooledConsumerContext == null) {
            JournalLogger.logDebugPlus(5, 998, 134,
                    "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
            // Pool exhausted; this pass does nothing and the caller tries again later.
            return;
        }

        int destinationIndex = pooledConsumerContext.getConsumerContext().getNextIndex();

      int timeout;
        // When the pool is idle with a single context, wait for the
        // trigger's inactive wait time; otherwise just poll.
        if(destinationIndex <= 0 && _sessionPool.count() <= 1 && _sessionPool.isInactive()) {
            timeout = _trigger.getInactiveWaitTime(); // wait for specified amount of time
        } else {
            timeout = -1; // just try to receive
        }
        try {
            // get the consumer
            MessageConsumer consumer = pooledConsumerContext.getConsumerContext().getMessageConsumer(destinationIndex);
            Message msg = null;
            Transaction xaTransaction = null;

            if (_debugTrace) {
                JournalLogger.logDebugPlus(5, 998, 134,
                            new Object[] { "[TRACE]: pre-receive " + pooledConsumerContext.getID() + ", "
                                                                    + _sessionPool.available() + ", " + timeout });
            }
            
            if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA) {
                // The transaction starts before the receive so the received message is part of it.
                xaTransaction = startXATransaction((TransactedSession) pooledConsumerContext.getConsumerContext().getSession());
            }
            
           try {
               // While the flag is set, getCurrentThreadCount does not count the context being
               // waited on as busy.
               _isWaiting=true;
               if (timeout == -1) {
                   // A 1 ms receive, because receive(0) would block forever.
                   msg = consumer.receive(1L); // non-blocking
               } else {
                   // use timeout in call to receive.
                   msg = consumer.receive(timeout);
               }
            }
            finally {
                _isWaiting=false;
            }
            
            if (_debugTrace) {
                if (msg != null) {
                    JournalLogger.logInfo(47, 134,
                                          new Object[] { 
                                                  _trigger.getName() + "_" + _consumerIndex, 
                                                  Integer.valueOf(destinationIndex + 1),
                                                  Long.valueOf(pooledConsumerContext.getID()),
                                                  Integer.valueOf(_sessionPool.available()) 
                                                  });
                } else {
                    JournalLogger.logDebugPlus(5, 48, 134,
                                               new Object[] { 
                                                       _trigger.getName() + "_" + _consumerIndex, 
                                                       Integer.valueOf(destinationIndex + 1),
                                                       Long.valueOf(pooledConsumerContext.getID()),
                                                       Integer.valueOf(_sessionPool.available()) 
                                                       });
                }
            }

            if (msg != null) {
                msgFound = true;
                if (_trigger.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE) {
                    JournalLogger.logDebugPlus(5, 95, 134, _trigger
                            .getName());
                }
                Message[] messages;
                // A batch size of 0 is also treated as batching; the loop then adds nothing, and a
                // size of 5 reads up to 4 more without waiting.
                if (_batchSize != 1) { // any size from 0 to positive
                    // expecting more messages
                    ArrayList<Message> messageList = new ArrayList<Message>();
                    messageList.add(msg);
                    for (int j = 0; j < _batchSize - 1; j++) { // zeroth indexed
                        Message bacthmsg = consumer.receiveNoWait();
                        if (bacthmsg != null) {
                            messageList.add(bacthmsg);
                        } else {
                            break; // if no messages (for now), process what's
                            // in the array
                        }
                    }
                    messages = new Message[messageList.size()];
                    messageList.toArray(messages);
                } else { // batch size is 1, create task for each message...
                    messages = new Message[] { msg };
                }
                if (_debugTrace) {
                    JournalLogger.logInfo(49, 134,
                            new Object[] {
                                    _trigger.getName() + "_" + _consumerIndex, 
                                    Integer.valueOf(destinationIndex + 1),
                                    Long.valueOf(pooledConsumerContext.getID()),
                                    Integer.valueOf(messages.length) 
                                    });
                }
                
                ConcurrentExecutionTask task = createTask(messages, pooledConsumerContext, destinationIndex, xaTransaction);
                String threadID = _threadPool.runTarget(task);
                // From here the pooled context belongs to the task, which returns it to the pool
                // after processing.
                pooledConsumerContext.setThreadID(threadID);
                msgProcessed = true; // task was created, so the thread is later
                // associated with the transaction again.
            } // if (msg != null)
        } catch (Throwable t) {
            if (_alias.isTransacted()) {
                // note that this will close the session and cause a new one to
                // be created.
                pooledConsumerContext.poolReturnAndRefresh(true);
            } else {
                pooledConsumerContext.poolReturn(true);
            }
            resourceReturned = true;
            // Errors are handled only while the consumer is still running; once it has stopped
            // they are dropped.
            if (_state == STATE_RUNNING) {
                // handle JMS provider specific exceptions...
                if (t instanceof javax.jms.IllegalStateException) {
                    // some providers may cause a ISE to occur but not
                    // be a fatal flaw. We should destroy the
                    // session and recreate it to make sure the ISE is
                    // not propagated over.
                    handleIllegalStateException((javax.jms.IllegalStateException) t);
                } else if (t instanceof OutOfMemoryError) {
                    handleOutOfMemoryError((OutOfMemoryError) t, pooledConsumerContext.getConsumerContext());
                } else {
                    throw new Exception(t);
                }

            }
        } finally {
            if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA) {
                // if msgProcessed is true, then we dissociate the current thread
                // from the transaction (making it suspended). The thread will
                // be associated with the transaction again when it actually does
                // processing.
                // If msgProcessed is false, then the transaction is ended.
                if(msgProcessed) {
                    // The transaction stays open, suspended, until the task's thread takes it
                    // over.
                    dissociateThreadFromXATransaction();
                } else {
                    endXATransaction();
                }
            }
        }      
        if(_state != STATE_RUNNING){
            // When stopping, a context is returned here only if no message was found, otherwise
            // the task owns it; that argument is passed on to poolReturn.
            pooledConsumerContext.poolReturn(!msgFound);
            resourceReturned = true;
        }
        
        // When a message was dispatched, the running task returns the context, so it must not be
        // returned here.
        if (!resourceReturned) {
            if (!msgFound) {
                pooledConsumerContext.poolReturn(true);
            } 
        }
    }

    protected void notifyThrottleChange() {
        // update pool size if still valid...
        if (_state != STATE_RUNNING) {
            // Pool sizes are not changed once the consumer has left the running state.
            return;
        }
        int throttledMax = _trigger.getTotalThrottledThreads(_consumerIndex);
        _sessionPool.setMaxSize(throttledMax);
        JournalLogger.logDebugPlus(1, 50, 134,
                new Object[] { _trigger.getName(), Integer.valueOf(_sessionPool.getMaxSize()),
                        Integer.valueOf(throttledMax) });
    }

    /**
     * Create an appropriate ExecutionTask type for this thread.
     * <p>
     * Subclasses override this to create the correct task type.
     * 
     * @param msg
     * @param pooledConsumerContext
     * @param consumerIndex
     * @throws JMSSubsystemException
     * @throws JMSException
     */
    protected ConcurrentExecutionTask createTask(Message[] msg, PooledConsumerContext pooledConsumerContext,
            int consumerIndex) throws JMSSubsystemException, JMSException {
        return new ConcurrentExecutionTask(_alias, msg, _trigger, consumerIndex, pooledConsumerContext, _threadPool);
    }

    /**
     * Create an appropriate ExecutionTask type for this thread.
     * <p>
     * Subclasses override this to create the correct task type.
     * 
     * @param msg
     * @param pooledConsumerContext
     * @param consumerIndex
     * @param xaTransaction
     * @throws JMSSubsystemException
     * @throws JMSException
     */
    protected ConcurrentExecutionTask createTask(Message[] msg, PooledConsumerContext pooledConsumerContext,
            int consumerIndex, Transaction xaTransaction) throws JMSSubsystemException, JMSException {
        
        if (xaTransaction != null) {
            return new ConcurrentExecutionTask(_alias, msg, _trigger, consumerIndex, pooledConsumerContext, _threadPool,
                    xaTransaction);
        } else {
            return new ConcurrentExecutionTask(_alias, msg, _trigger, consumerIndex, pooledConsumerContext, _threadPool);
        }
    }

    /**
     * Current thread count in use.
     * 
     * @return Number of threads in use.
     */
    protected int getCurrentThreadCount() {
        if (_sessionPool == null) {
            // -1 means destroyed.
            return -1;
        }
        int used = _sessionPool.usedCount(); 
        if( used>0 && _isWaiting ){
            // The context blocked in receive is idle, so it is not counted, for example 3 used
            // while waiting gives 2.
            return used-1;
        } else {
            return used;
        }
    }

    protected void destroy() {
        if (_sessionPool != null) {
            _sessionPool.destroy();
            _sessionPool = null;
        }
    }

    private void handleIllegalStateException(javax.jms.IllegalStateException ise) throws Exception {
        JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
        // Attempt to recover the session. note that we need to wait
        // for other dispatchers to complete.
        int waitForSessions = 10;
        System.out.println("Bad session detected. Waiting for inuse sessions to complete.");
        // Waits up to 10 × 500 ms, about 5 seconds, for the other contexts to be returned before
        // the pool is released.
        for (; waitForSessions > 0; waitForSessions--) {
            if (_state == STATE_RUNNING) {
                // session can be safely recovered if necessary.
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
                if (_sessionPool.usedCount() == 0) { // only remaining session
                    // is the
                    // one in question
                    System.out.println("Session Pool being destroyed and recreated.");
                    _sessionPool.releaseAll();
                    break;
                }
            } else {
                // no longer running...
                break;
            }
        }
    }
}
