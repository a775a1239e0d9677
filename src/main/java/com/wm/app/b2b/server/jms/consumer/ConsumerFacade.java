package com.wm.app.b2b.server.jms.consumer;

import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerClientSession;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmJMSInputStream;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The ConsumerFacade class is not a true facade in that the consumer subsystem
 * does not exist outside the jms subsystem.  It is just used to keep all the
 * on demand consumer stuff inside its own class.  It is also intended for
 * internal use within the jms subsystem.  Do not code to this API if you are
 * not part of the jms subsystem.
 * 
 */
public class ConsumerFacade {
    /**
     * Reference to the runtime configuration so it does not have to be obtained
     * in every call.
     */
    private static RuntimeConfiguration _rt =
	    JMSSubsystem.getInstance().getRuntimeConfiguration();

    /*-----------------------------------------------------------------------*
     * Public Methods																														
     *-----------------------------------------------------------------------*/
    /** 
     * Create an on demand consumer that will receive messages from the
     * specified destination.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName	the JMSConnectionAlias name
     * @param acknowledgeMode the acknowledgement mode to receive
     * 		 messages with (AUTO_ACKNOWLEDGE or CLIENT_ACKNOWLEDGE).
     * @param destinationName the name of the destination from which we
     * 		  	will receive messages.
     * @param destinationType	the type of destination to create
     * 				(JMSConstants.TYPE_QUEUE or
     * 				JMSConstants.TYPE_TOPIC)
     * 
     * @return OnDemandConsumer
     * 
     * @exception JMSSubsystemException 	
     * 		A JMSSubsystemException is thrown if the alias is transacted
     * 		or a non-transacted session cannot be created.
     * @exception ResourceUnavailableException	
     * 		A ResourceUnavailableException is thrown if resources
     * 		needed to process this method are unavailable.
     * @exception Exception 
     * 		if the consumer cannot be created.
     */		
    static public OnDemandConsumer createMessageConsumer(String aliasName, 
	    								int acknowledgeMode, 
										String destinationName,
										int destinationType) 
			    				throws JMSSubsystemException,
			    						ResourceUnavailableException,
			    						Exception
	{
		// Delegates with no message selector, no durable subscriber name (so the consumer is not
		// durable) and noLocal false.
		return (createMessageConsumer(aliasName, 
			                          acknowledgeMode, 
			                          destinationName, destinationType, 
			                          null,
			                          null,
			                          false));
	}

    /** 
     * Create an on demand consumer that will receive messages from the
     * specified destination using the specified message selector.  If
     * durableSubscriberName is specified, then a durable consumer is
     * created.
     * <P>
     * Intended for internal use only.
     * 
     * @param aliasName	the JMSConnectionAlias name
     * @param acknowledgeMode the acknowledgement mode to consume
     *		  messages with (AUTO_ACKNOWLEDGE or CLIENT_ACKNOWLEDGE).
     * @param destinationName the name of the destination from which
	 * 		     we will receive messages.
     * @param destinationType	the type of destination to create
     * 				(JMSConstants.TYPE_QUEUE or
     * 				JMSConstants.TYPE_TOPIC)
     * @param messageSelector	only messages with properties matching the message
     *			     selector expression are delivered. A null value indicates
	 * 			     that there is no message selector for the message consumer.
     * @param durableSubscriberName	the name used to identify this subscription,
     *		or null if the message consumer is not durable.
	 * @param noLocal	determines whether you should receive messages that
     *		    		you publish (set to false) or not (set to true).
     * 
     * @return OnDemandConsumer
     * 
     * @exception JMSSubsystemException 	
     * 		A JMSSubsystemException is thrown if the alias is transacted
     * 		or a non-transacted session cannot be created.
     * @exception ResourceUnavailableException	
     * 		A ResourceUnavailableException is thrown if resources
     * 		needed to process this method are unavailable.
     * @exception Exception 
     * 		if the consumer cannot be created.
     */		
    static public OnDemandConsumer createMessageConsumer(String aliasName, 
		    								int acknowledgeMode, 
			    							String destinationName,
		    								int destinationType,
		    								String messageSelector,
		    								String durableSubscriberName,
		    								boolean noLocal) 
                				throws JMSSubsystemException,
			    						ResourceUnavailableException,
			    						Exception
    {
		// look up the alias
		ConnectionAlias alias = _rt.getConnectionAlias(aliasName);	
	
		// register a listener for the on demand consumers if not yet done
		JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
		// The completion listener is registered at most once per invoke state, so several
		// on-demand consumers in one invocation share it. Registration happens before the
		// transacted check, so a call that then fails still leaves the listener set.
		if(!jmsState.isListenerRegistered()) {
			ServiceCompletionJMSListener listener = new ServiceCompletionJMSListener();
			jmsState.setListener(listener);	
		}

		// On-demand consumers are refused on a transacted alias. Use createSession below if a
		// transacted session is wanted.
		if (alias.isTransacted()) {
		    throw new JMSSubsystemException(JMSBundle.TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER);
		}
		else {
			
			// create Session for consumption
			Session session = alias.createSession("DEFAULT_CONSUMER_ASSET",
							acknowledgeMode);
			// The alias can still hand back a transacted session for a non-transacted request.
			// Such a session is rejected because this path only works with the acknowledge mode.
			if (session.getTransacted()) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_NONTX_CONSUMER);						
			}
			
			// get destination by name
			Destination dest = alias.getDestination(destinationName,
							destinationType);

			// create a MessageConsumer and add it to the list of consumers for this
			// invocation.
			OnDemandConsumer consumer = 
									OnDemandConsumer.createInstance(alias,
											session, dest, messageSelector, durableSubscriberName,
			                                noLocal);
			// The consumer is recorded in the current invocation's on-demand list before it is
			// returned to the caller.
			jmsState.getOnDemandConsumerList().add(consumer);
			return consumer;
		}
	}
    /** 
     * Receive the next message from the consumer as a WmJMSInputStream and
     * close the consumer afterwards.
     * <br>
     * Intended for internal use only.
     * 
     * @param consumer the on demand consumer to receive a message from
     * @param timeout specifies the timeout value (in milliseconds) to
     * 			be used in waiting for a message to arrive.
     * 
     * @return the input stream returned by the consumer.
     * 
     * @exception ResourceUnavailableException	
     * 		A ResourceUnavailableException is thrown if receiving fails
     * 		and the connection alias is not connected.
     * @exception JMSSubsystemException
     * 		consumer is a null reference, or receiving fails while
     * 		the connection alias is connected
     */
    static public WmJMSInputStream receiveWmJMSInputStream(WmOnDemandConsumer consumer, 
    										               long timeout)
    								throws 	JMSSubsystemException,
    								        ResourceUnavailableException,
    						    	        java.io.IOException				
	{
		// The null check sits outside the try, so the finally block never calls close on a null
		// consumer.
		if(consumer == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
					"consumer");
		}
		// The finally block closes the consumer on every path: after a message, after a timeout,
		// or after a failure. Each consumer passed here therefore serves only one receive.
		try {
		    return consumer.receiveWmJMSInputStream(timeout);
		}
		catch(JMSException jmse) {
			
			// check if we need to redirect
			if(consumer.getConnectionAlias().isConnected()) {
				// While the alias is still connected, the failure is treated as a subsystem error.
				throw new JMSSubsystemException(jmse);
			}
			else {
				// A disconnected alias is reported as ResourceUnavailableException, so callers can
				// tell a lost connection from other failures.
				throw new ResourceUnavailableException(jmse);
			}
		}
		finally {
			// close the consumer
			consumer.close();
		}
    }
    /** 
     * close the WmJMSInputStream
     * <br>
     * Intended for internal use only.
     * 
     * @param inputStream the input stream to close
     * 
     * @exception JMSSubsystemException
     * 		inputStream is a null reference or cannot be closed
     */
    static public void closeWmJMSInputStream(WmJMSInputStream inputStream) throws JMSSubsystemException {
		// Null input is reported as a missing parameter rather than as a NullPointerException.
		if(inputStream == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
					"inputStream");
		}
		try {
			inputStream.close();
		}
		catch(java.io.IOException ioe) {
		    // The IOException is wrapped so callers only deal with JMSSubsystemException.
		    throw new JMSSubsystemException(ioe);
		}
    }

    /**
     * Creates a JMS session using specified acknowledge mode or
     * transaction.
     * <br>
     * Intended for internal use only.
     * 
     * @param alias ConnectionAlias
     * @param acknowledgeMode the acknowledgement mode to receive
     * 		 messages with (AUTO_ACKNOWLEDGE or CLIENT_ACKNOWLEDGE).
     * 
     * @return Session. 
     * 
     * @exception JMSSubsystemException
     * 		if a non-transacted session with the specified
     * 		acknowledge mode cannot be created
     * @exception JMSException if JMS session cannot be created due to an
     * 		internal JMS error.
     */
    protected static Session createSession(ConnectionAlias alias,
            int acknowledgeMode) 
    	throws JMSSubsystemException, JMSException
	{
		// The session is transacted exactly when the alias is, and a non-transacted result always
		// uses acknowledgeMode.
		Session session;

		// When the alias is transacted, acknowledgeMode is ignored and the session joins the
		// current transaction.
		if(alias.isTransacted()) {
			
			// create session with current transaction
			session = alias.createTransactedSession("DEFAULT_CONSUMER_ASSET");
		}
		else {
			
			// create session using specified acknowledge mode
			session = alias.createSession("DEFAULT_CONSUMER_ASSET",
							acknowledgeMode);
			// Same rule as in createMessageConsumer: a non-transacted request that comes back
			// transacted is refused.
			if (session.getTransacted()) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_NONTX_CONSUMER);						
			}
		}			
		
		return session;
    }
    
    /**
     * Can the specified JMSConnectionAlias unsubscribe their durable subscriber.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName  The JMSConnectionAlias name.
     * 
     * @return true if the alias can unsubscribe the durable subscriber.
     *         false otherwise. 
     *
     */
    public static boolean canUnsubscribe(String aliasName) throws JMSSubsystemException {
    		
    	ConnectionAlias alias;

    	// Every can* check first requires the alias to exist and then requires it to be enabled.
    	// Only after both does it ask the capability, so false never stands for an unknown or
    	// disabled alias.
    	alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {	
        	throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);             				
        }
    	
		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
	    // The value comes straight from the alias, whose capability depends on its provider.
	    return alias.canUnsubscribe();
    }
    
    /**
     * Can the specified JMSConnectionAlias list its JMS provider destinations.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName  The JMSConnectionAlias name.
     * 
     * @return true if the list destinations supported.
     *         false otherwise. 
     *
     */
    public static boolean canListDestinations(String aliasName) throws JMSSubsystemException {
    		
    	ConnectionAlias alias;

    	alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {	
        	throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);             				
        }
    	
		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
	    // A true result is what listDestinations, listQueues, listTopics and
	    // listDurableSubscribers require before they proceed.
	    return alias.canListDestinations();
    }

    /**
     * Can the specified JMSConnectionAlias create JMS provider destinations.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName  The JMSConnectionAlias name.
     * 
     * @return true if creating destinations supported.
     *         false otherwise. 
     *
     */
    public static boolean canCreateDestinations(String aliasName) throws JMSSubsystemException {
    		
    	ConnectionAlias alias;

    	alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {	
        	throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);             				
        }
    	
		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
	    // A true result is what createQueue and createTopic require before they proceed.
	    return alias.canCreateDestinations();
    }

    /**
     * Can the specified JMSConnectionAlias synchronize the trigger store with JMS provider destinations.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName  The JMSConnectionAlias name.
     * 
     * @return true if the trigger store is capable of being synchronized with JMS provider
     * destinations. 
     *         false otherwise. 
     *
     */
    public static boolean canSynchronize(String aliasName) throws JMSSubsystemException {
    		
    	ConnectionAlias alias;

    	alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {	
        	throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);             				
        }
    	
		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
	    // Same existence and enabled checks as the other capability queries.
	    return alias.canSynchronize();
    }
    /**
     * Unsubscribe a <b>durable</b> subscriber from its topic
     * 
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName  Name of the connection alias to use
     * @param subscriberName  Name of the durable subscriber 
     *               to unsubscribe.
     * 
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			subscriberName is null or empty,
     * 			unable to unsubscribe subscriberName
     * 			because an active session is still
     * 			attached, Unsubscribe method is not
     * 			supported by JMSConnectionAlias, or the
     * 			unsubscribe call fails.
     * 
     */
    public static void unsubscribe(String aliasName,
				   String subscriberName) 
					throws JMSSubsystemException
    {
		// The subscriber name is checked before the alias is looked up. An empty or null name
		// therefore reports a missing parameter even when the alias is unknown.
		if ((subscriberName == null) || (subscriberName.length() < 1)) {
	    	throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "durableSubscriberName");
		}
			
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);			
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
		// The capability is checked before any provider call, so unsupported aliases never reach
		// getSubscriberClientInfo.
		if (!alias.canUnsubscribe()) {
			throw new JMSSubsystemException(JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED,
	                new String[]{subscriberName, aliasName});
		}
	    // Unsubscribing is refused while any session is attached to the subscriber. A null or
	    // empty session array means none is attached.
	    BrokerClientInfo info = alias.getSubscriberClientInfo(subscriberName);
	    BrokerClientSession[] sessions = info.sessions;
	    if (sessions != null && sessions.length != 0) {
	    	throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS, 
	    							new String[]{subscriberName, aliasName});
	    }

		// AUTO_ACKNOWLEDGE is used here only to get a session to issue the unsubscribe; no
		// messages are consumed.
		Session session = alias.createSession("DEFAULT_CONSUMER_ASSET",
											  Session.AUTO_ACKNOWLEDGE);

		try {
		    session.unsubscribe(subscriberName);
		}
		catch (JMSException jmse) {
		    // Only the exception text is carried into the new exception, not the JMSException
		    // itself.
		    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_UNSUBSCRIBE,
				jmse.toString());
		}
		finally {
		    try {
		        session.close();
		    }
		    catch (JMSException closeEx) {
		        // a failure to close the session does not change the unsubscribe result
		    }
		}

    } // unsubscribe

    /**
     * Create a queue.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     * @param clientID the client identifier passed on to the alias
     * @param queueName the name of the queue to create.
     * @param isSharedState true if the queue's state is shared.
     * @param preserveSharedStateOrder true if the shared state ordering is preserved.
     * @param priorityOrder true if the queue uses priority-based message ordering. 
	 * @param override override existing queue (if it exists)
     *  
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			name, is null or empty,
     * 			create queue is not support by JMSConnectionAlias or JMS provider
     */
    public static void createQueue(String aliasName, 
    			      String clientID,
		              String queueName, 
		              boolean isSharedState, 
		              boolean preserveSharedStateOrder,
		              boolean priorityOrder,
		              boolean override) 
					throws JMSSubsystemException
    {
    		
        // Here the alias checks come before the name check, the reverse of unsubscribe. An unknown
        // alias is reported even when queueName is empty.
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
		if ((queueName == null) || (queueName.length() < 1)) {
	    	throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "queueName");
		}
	
		// The capability is checked after name validation, so a missing name is reported first.
		if (!alias.canCreateDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE,
	                new String[]{queueName, aliasName});
		}

	    // clientID and the flags are passed through unchanged. Whether override replaces an
	    // existing queue is decided by the alias.
	    alias.createQueue(clientID, queueName, 
	    				  isSharedState, 
	    				  preserveSharedStateOrder, priorityOrder,
	    				  override);
    } // createQueue

    /**
     * Create a topic.
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     * @param clientID the client identifier passed on to the alias
     * @param topicName the name of the topic to create.
	 * @param override override topic (if it exists)
     *  
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			name, is null or empty,
     * 			create topic is not support by JMSConnectionAlias or JMS provider
     */
    public static void createTopic(String aliasName, 
		              String clientID, 
		              String topicName,
		              boolean override) 
					throws JMSSubsystemException
    {
        // Same order as createQueue: alias existence, enabled, name, then capability.
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
    	
		if ((topicName == null) || (topicName.length() < 1)) {
	    	throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "topicName");
		}
	
		if (!alias.canCreateDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC,
	                new String[]{topicName, aliasName});
		}
	
	    // clientID and override are passed through unchanged to the alias.
	    alias.createTopic(clientID, topicName, override);
    } // createTopic

    /**
     * List the destination in the JMS provider associated with the JMSConnectionAlias
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     *  
     * @return the destinations as returned by the JMSConnectionAlias.
     * 
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			list destinations is not support by JMSConnectionAlias or JMS provider
     */
    public static String[][] listDestinations(String aliasName) throws JMSSubsystemException
    {
    		
        // All list methods share the rule that a missing alias, a disabled alias or no list
        // capability throws instead of returning an empty result.
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);            
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
		// make sure the jms provider can list destinations
		if (!alias.canListDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
	                aliasName);
		}

	    // The returned array comes straight from the alias.
	    return alias.listDestinations();
    } // listDestinations


    /**
     * List the queues in the JMS provider associated with the JMSConnectionAlias
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     *  
     * @return Map of the queues in the JMS provider associated with the JMSConnectionAlias.
     * 
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			list destinations is not support by JMSConnectionAlias or JMS provider
     */
    public static Map<String,WmQueue> listQueues(String aliasName) throws JMSSubsystemException
    {
    		
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);            
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
		// make sure the jms provider can list destinations
		if (!alias.canListDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
	                aliasName);
		}

	    // Map keys and values come straight from the alias.
	    return alias.listQueues();
    } // listQueues

    /**
     * List the topics in the JMS provider associated with the JMSConnectionAlias
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     *  
     * @return the topics in the JMS provider associated with the JMSConnectionAlias.
     * 
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			list destinations is not support by JMSConnectionAlias or JMS provider
     */
    public static Map<String,WmTopic> listTopics(String aliasName) throws JMSSubsystemException
    {
    		
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);            
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}
		// make sure the jms provider can list destinations
		if (!alias.canListDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
	                aliasName);
		}

	    // Map keys and values come straight from the alias.
	    return alias.listTopics();
    } // listTopics

    /**
     * List the durable subscribers for a certain topic managed by the JMS provider associated with the JMSConnectionAlias
     * <br>
     * Intended for internal use only.
     * 
     * @param aliasName the jms connection alias.
     * @param topicName the name of the topic.
     *  
     * @return string array of the durable subscribers associated with this topic.
     * 
     * @exception JMSSubsystemException
     * 			if JMSConnectionAlias no longer exists,
     * 			JMSConnectionAlias is disabled,
     * 			topicName is null or empty,
     * 			list destinations is not support by JMSConnectionAlias or JMS provider
     */
    public static String[] listDurableSubscribers(String aliasName, String topicName) throws JMSSubsystemException
    {
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);            
        if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		// make sure the alias is enabled
		if(!alias.isEnabled()) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName);			
		}

		// The topic name is checked only after the alias is known and enabled, and before the
		// capability check.
		if ((topicName == null) || (topicName.length() < 1)) {
	    	throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "topicName");
		}
	
		// make sure the jms provider can list destinations
		if (!alias.canListDestinations()) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
	                aliasName);
		}

	    // Returns whatever the alias reports for that topic name.
	    return alias.listDurableSubscribers(topicName);
    } // listDurableSubscribers
}
