package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.ArrayList;

import javax.jms.Message;
import javax.jms.MessageConsumer;

class SerialConsumer extends Consumer
{
    private ConsumerContext _consumerContext;
    private MessageConsumer[] _messageConsumers;
    private boolean _isJoin;
    private boolean _isProcessing = false;
    
    //Start of the current idle period; the session is recreated once it exceeds the polling timeout.
    private long idleTime = 0;
     
    protected SerialConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory) throws JMSSubsystemException, ResourceUnavailableException
    {
        super(alias, trigger, threadPool, contextFactory);
		
        _consumerContext = _contextFactory.createConsumerContext();
        _messageConsumers = _consumerContext.getMessageConsumers();
		
        // More than one message consumer means an "AND" join across several destinations.
        _isJoin = (_messageConsumers.length > 1);	//check if this is a join
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#receiveMessages()
     */
    protected void receiveMessages() throws Exception
    {
    	//We are using a timed wait for a session.
    	if (idleTime == 0) {
        	idleTime = System.currentTimeMillis();
        } else if ((System.currentTimeMillis() - idleTime) > POLLING_SESSION_TIMEOUT) {
    		/** destroy session, so next message consumption will trigger new session */
        	_consumerContext.destroy();
        	_consumerContext = _contextFactory.createConsumerContext();
        	_messageConsumers = _consumerContext.getMessageConsumers();
        	
        	JournalLogger.logDebugPlus(2, 114, 134, Thread.currentThread().getName());
        	idleTime = 0;
        }
        
        
        if (_isJoin)	//looping through all message consumers sequentially for an "AND" join
        {
            int timeout;
			
            // A context that just delivered a message is polled quickly; only an idle one blocks
            // for 3000 ms.
            if (_consumerContext.isIdle() == false) //optimized for recently active sessions
            {
                timeout = -1;	//do a quick polling of the queue, vs. a blocking receive.
				
                _consumerContext.setIdle(true);	//set to idle in case the session doesn't return
                                                // with a message from a non-blocking receive.
            } else {
                timeout = 3000;	//blocking receive for sessions that have been idle
            }
			
            // Only the first consumer in a join gets the blocking wait; the rest are polled so one
            // pass is bounded by about 3 seconds.
            for (int i = 0; i < _messageConsumers.length; i++)
            {
                receiveMessages(i, timeout);
                timeout = -1;	//do a quick polling of the remaining queues
				
                if (_state != STATE_RUNNING)	//so that we don't do anymore work
                    return;						//if we are no longer running
            }
        } else {	//do a blocking read for simple subjects
	
            receiveMessages(0, 3000);
			
        }
	}
	
    //this method does the actual message fetch and dispatch
	private void receiveMessages(int msgConsumerIndex, int timeout) throws Exception
	{
	    try
        {
            // Start an XA Transaction if the ack_mode is set to transacted 
            if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA)
            {
                startXATransaction((TransactedSession)_consumerContext.getSession());
            }

	        Message msg;
			
	        // Lets destroy() see that the thread is inside receive, so it does not interrupt a
	        // thread that is only blocked in receive.
	        _isWaiting = true;
			
	        try
	        {
	            if (timeout == -1)	//just poll the queue
	                msg = _messageConsumers[msgConsumerIndex].receive(1);
	            else				//block for the specified amount of time
	                msg = _messageConsumers[msgConsumerIndex].receive(timeout);
	        } finally {
	            _isWaiting = false;
	        }
			
	        if (msg != null)
	        {
	            _isProcessing = true;	//set for use in finally
		            
	            _consumerContext.setIdle(false);
		            
	            if (_debugTrace)
	                JournalLogger.logInfo(36, 134, _trigger.getName(), Integer.valueOf(msgConsumerIndex+1));
			
	            if (_trigger.getAcknowledgeMode() == 1)
	            {
	            	JournalLogger.logDebugPlus(5, 95, 134, _trigger.getName());
	            }
			
	            Message[] messages;
	            // A batch holds the first message plus up to _batchSize-1 more polled with 1 ms
	            // waits; with _batchSize 5 and three waiting, four are handed over.
	            if (_batchSize != 1) //batched processing of data
	            {
	                ArrayList<Message> messageList = new ArrayList<Message>();
	                messageList.add(msg);
				
	                for (int i = 0; i < _batchSize - 1; i++)
	                {
	                    Message batchmsg = _messageConsumers[msgConsumerIndex].receive(1);
	                    if (batchmsg != null)
	                        messageList.add(batchmsg);
	                    else
	                        break;	//we couldn't get anymore, so process what we have got
	                }
				
	                messages = new Message[messageList.size()];
	                messageList.toArray(messages);
	            } else {
	                messages = new Message[1];
	                messages[0] = msg;
	            }
			
	            if (_debugTrace)
	                JournalLogger.logInfo(38, 134, new Object [] { _trigger.getName(), Integer.valueOf(msgConsumerIndex+1), Integer.valueOf(messages.length) });
 			
	            ExecutionTask task = new ExecutionTask(_alias, messages, _trigger, msgConsumerIndex, _consumerContext.getSession());
	            task.processMessages();
			
	        } else {
			
	            //no messages were consumed for this interval
	            if (_debugTrace)
	                JournalLogger.logInfo(37, 134, _trigger.getName(), Integer.valueOf(msgConsumerIndex+1));
	        }
        }
        catch (Throwable sex)
        {
            // NOTE: ignore the exception if the consumer is no longer running.
            if (_state != STATE_RUNNING)
            {
                // ignore
            }
            else
            {
                if (sex instanceof javax.jms.IllegalStateException)
                {
                    handleIllegalStateException((javax.jms.IllegalStateException)sex);
                }
                else
                {
                    if (sex instanceof OutOfMemoryError)
                    {
                        handleOutOfMemoryError((OutOfMemoryError)sex, _consumerContext);
                    }
                    else
                    {    
                        // Any other error is wrapped and rethrown to the caller of
                        // receiveMessages.
                        throw new Exception(sex);
                    }
                }                
            }            
        } finally {
			
            // Only a processed message leads to the transacted context rebuild and thread cleanup;
            // otherwise an open XA transaction is ended here.
            if (_isProcessing)	//cleanup per thread state if there was a message processed
            {
                _isProcessing = false;
				
                // Transacted aliases get a fresh context after each message, so every message runs
                // on a new session.
                if (_alias.isTransacted())
                {
                    _consumerContext.destroy();
                    _consumerContext = _contextFactory.createConsumerContext();
                    _messageConsumers = _consumerContext.getMessageConsumers();
                }
                
                if (!LifecycleManager.getLifecycleHandler().isKilled())
                {
	                if (Thread.currentThread() instanceof ServerThread)
	                    ((ServerThread)Thread.currentThread()).cleanup();
                }   
                if (idleTime > 0) {
                	idleTime = 0;
                }
            }
            else
            {
                //if we are using an xa connection, end the transaction
                if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA)
                {
                    endXATransaction();
                }
            }
        }
	}
    
    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#getCurrentThreadCount()
     */
    protected int getCurrentThreadCount()
    {
        if (_isProcessing)	//tells us true if we are processing a message
            return 1;
        else				//all else are false
            return 0;
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#notifyThrottleChange()
     */
    protected void notifyThrottleChange()
    {
        //no-op for a serial consumer
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#destroy()
     */
    protected void destroy()	//kill the consumer context
    {
        // The context is destroyed first; the thread is interrupted only when not stopped, not
        // waiting in receive, the alias cannot interrupt retrieval itself, and a thread ID is
        // known.
        _consumerContext.destroy();
        
        //interrupt the consumer thread if it is not stopped, not waiting
        //in a receive and the alias cannot interrupt the retrieval itself
        if ((_state != STATE_STOPPED) 
            && (_isWaiting == false)
            && (_alias.canInterruptRetrieval() == false)
            && (_threadID != null))
        {
            ThreadManager.interrupt(_threadID);
        }
    }
    
    private void handleIllegalStateException(javax.jms.IllegalStateException ise) throws Exception
    {
        //
        // log the problem and recreate the consumer context so that retries can continue
        //
        JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
        
        _consumerContext.destroy();
        _consumerContext = _contextFactory.createConsumerContext();
        _messageConsumers = _consumerContext.getMessageConsumers();
    }
}
