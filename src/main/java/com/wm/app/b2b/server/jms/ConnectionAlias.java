package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerClientInfo;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jms.producer.ClientSideQueue;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.producer.SessionContextPool;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.UUID;
import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.StringTokenizer;

import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.XAConnectionFactory;
import javax.naming.NameNotFoundException;

/**
 * Abstraction of a connection alias. Connection aliases represent every 3rd-
 * party JMS Provider or webMethods JMS Provider.
 * 
 */
public abstract class ConnectionAlias extends Observable implements ExceptionListener, Comparable<ConnectionAlias>
{
	/**
	 * Any association type other than ASSOCIATION_TYPE_JNDI, including an unknown value, builds a
	 * NativeWMConnectionAlias.
	 */
	static ConnectionAlias createConnectionAlias(int assocType, IData jmsData) throws Exception
	{
		if (assocType == ASSOCIATION_TYPE_JNDI)
			return new JNDIConnectionAlias(jmsData);
		else
			return new NativeWMConnectionAlias(jmsData);
	}
	
	protected ConnectionAlias(IData jmsData) throws Exception
	{
		// The connection handle is created before the settings are read, so it exists even if
		// setFromData throws on a missing name or a bad transaction type.
		_connectionHandle = ConnectionHandle.createConnectionHandle(this);
		_destinationCache = new HashMap<String, Destination>();
		setFromData(jmsData);
		// The client-side queue is created after setFromData because the factory receives this
		// alias, whose name and settings must already be set. When the subsystem has no factory,
		// _csq stays null and getAsData reports a message count of -1.
		ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
		if (null != csqFactory)
		{
			_csq = csqFactory.create(this);
		}

		JMSTriggerConfiguration config = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
		// This check uses _name, so it must come after setFromData. A trigger configuration that
		// names this alias becomes an observer and receives the CONNECTION_* notifications.
		if (config != null && config.hasConnectionAlias(_name))
		{
			this.addObserver(config);
			this.setTriggerDependency(true);
		}

	}

	//--------------------------------------------------------
	// getters
	//--------------------------------------------------------
	/**
	 * Return the alias's name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Set whether the connection alias is enabled or not
	 */
	void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		_failedAttempts = 0;
	}

	/**
	 * Return true if this connection alias represents the WM Provider.
	 */
	public boolean isWebMethods()
	{
		return _connectionHandle.isWebMethods();
	}

	/**
	 * Return true if this connection alias is enabled or not
	 */
	public boolean isEnabled()
	{
		return _enabled;
	}

	/**
	 * Return the alias's description.
	 */
	String getDescription()
	{
		return _description;
	}

	/**
	 * Return the name of the underlying JMS Provider.
	 */
	public String getProviderName()
	{
		return _providerName;
	}

	/**
	 * Return the version of the underlying JMS Provider.
	 */
	String getProviderVersion()
	{
		return _providerVersion;
	}

	/**
	 * Return the major version of the underlying JMS Provider.
	 */
	int getProviderMajorVersion()
	{
		return _providerMajorVersion;
	}

	/**
	 * Return the minor version of the underlying JMS Provider.
	 */
	int getProviderMinorVersion()
	{
		return _providerMinorVersion;
	}

	/**
	 * Return the Client ID of this connection.
	 */
	String getClientID()
	{
		return _clientID;
	}

	public String getClassLoaderName()
	{
		// A null or empty class loader name falls back to DEFAULT_CLASS_LOADER_NAME, and getAsData
		// writes out that fallback rather than the empty value.
		if ((_classLoaderName == null) || (_classLoaderName.length() < 1))
		{
			return DEFAULT_CLASS_LOADER_NAME;
		}
		else
		{
			return _classLoaderName;
		}
	}

	/**
	 * Return the required transaction type on this connection. Valid values are
	 * <code>TRANSACTION_TYPE_NONE</code>,
	 * <code>TRANSACTION_TYPE_LOCAL</code>,
	 * <code>TRANSACTION_TYPE_XA</code>
	 */
	public int getTransactionType()
	{
		return _transactionType;
	}

	/**
	 * Return true if any transaction type other than none is required.
	 */
	public boolean isTransacted()
	{
		return (_transactionType != TRANSACTION_TYPE_NONE);
	}

	/**
	 * Check if this connection was marked as supporting XA Multisend
	 */
	public boolean isXAMultisend()
	{
		return _isXAMultiSend;
	}

	/**
	 * Check if this connection uses a cluster policy and has been configured to
	 * override the defined policy
	 */
	public boolean isClusterPolicyOverride()
	{
		return _isClusterPolicyOverride;
	}

	/**
	 * Check if this connection is using a cluster policy
	 */
	public boolean isUsingClusterPolicy()
	{
		return _isUsingClusterPolicy;
	}

	/**
	 * Check if XA Multisend is actually available on the underlying connection.
	 */
	public boolean isXAMultisendAvailable()
	{
		return _connectionHandle.isXAMultisendAvailable();
	}

	/**
	 * Return true if this connection alias can unsubscribe durable subscribers
	 * 
	 * @throws JMSSubsystemException
	 */
	public boolean canUnsubscribe() throws JMSSubsystemException
	{
		return _manageDestinations;
	}

	/**
	 * Return true if this connection alias can synchronize its list of
	 * destinations
	 * 
	 * @throws JMSSubsystemException
	 */
	public boolean canSynchronize() throws JMSSubsystemException
	{
		// Synchronizing needs managed destinations, a factory that is not a cluster factory, and
		// an enabled alias. Disabling the alias turns it off even when destinations are managed.
		return (_manageDestinations && !_connectionHandle.isClusterFactory() && _enabled);
	}

	/**
	 * Return true if this connection alias can list its destinations
	 * 
	 * @throws JMSSubsystemException
	 */
	public boolean canListDestinations() throws JMSSubsystemException
	{
		return (!_connectionHandle.isClusterFactory() && _enabled);
	}

	/**
	 * Return true if this connection alias can create a destination
	 * 
	 * @throws JMSSubsystemException
	 */
	public boolean canCreateDestinations() throws JMSSubsystemException
	{
		return (_manageDestinations && !_connectionHandle.isClusterFactory() && _enabled);
	}

	/**
	 * Return a list of destinations. Each row represents one destination.
	 * 
	 * @throws JMSSubsystemException
	 */
	public abstract String[][] listDestinations() throws JMSSubsystemException;

	/**
	 * Return a list of the queues owned by this connection. For the provider,
	 * this is a map that maps queue names to WmQueue objects. The WmQueue object
	 * is used to provide access to queue-specific attributes (e.g. shared
	 * state)
	 * 
	 * @throws JMSSubsystemException
	 */
	public abstract Map<String, WmQueue> listQueues() throws JMSSubsystemException;

	/**
	 * Return a list of the topics owned by this connection. For the provider,
	 * this is a map that maps topic names to WmTopic objects. The WmTopic object
	 * is used to provide access to topic-specific attributes.
	 * 
	 * @throws JMSSubsystemException
	 */
	public abstract Map<String, WmTopic> listTopics() throws JMSSubsystemException;

	/**
	 * Return a list of the durable subscribers for the specified topic name.
	 * 
	 * @throws JMSSubsystemException
	 */	
	public abstract String[] listDurableSubscribers(String topicName) throws JMSSubsystemException;
	
	/**
	 * Creates a new queue with the given name. If a queue with that name
	 * already exists with the same properties, it is returned. If it exists
	 * with different properties, it is deleted and recreated when overwrite is
	 * set; otherwise an exception is thrown.
	 * 
	 * @param providerKey
	 *            not used
	 * @param queueName
	 *            the name of the new queue
	 * @param sharedState
	 *            the queue's state is shared across the broker cluster
	 * @param overwrite
	 *            Recreate the queue if it exists with different properties
	 * 
	 * @throws JMSSubsystemException
	 */
	public WmQueue createQueue(String providerKey, String queueName, boolean sharedState, boolean sharedStateOrdering,
			boolean priorityOrdering, boolean overwrite) throws JMSSubsystemException
	{
		WmQueue queue = null;
		// The capability check runs before anything else, so a disabled alias, a cluster factory,
		// or an alias without managed destinations throws before the provider is queried at all.
		if (canCreateDestinations())
		{
			try
			{
				boolean exists = false;
				boolean sameProperties = false;
				// First try to see if queue already exists
				WmQueue existingQueues[] = _connectionHandle.listQueues();
				WmQueue thisQueue = null;
				if (existingQueues != null)
				{
					for (WmQueue existingQueue : existingQueues)
					{
						// Names are compared exactly and case-sensitively, and only the first
						// matching queue is kept.
						if (existingQueue.getName().equals(queueName))
						{
							exists = true;
							thisQueue = existingQueue;
							break;
						}
					}
				}
				// If exists verify the properties also
				if (exists)
				{
					// Shared state ordering flag is an int; only the value 1
					// counts as ordering enabled for the comparison
					int t_sharedStateOrdering;
					// Only a shared state ordering value of exactly 1 counts as ordering enabled.
					// Any other value, such as 0 or 2, compares as false against the
					// sharedStateOrdering argument.
					t_sharedStateOrdering = thisQueue.getSharedStateOrdering();
					// Each XOR is true when the two flags differ. Negating them means every one of
					// the three flags must match for sameProperties to be true.
					sameProperties = !(thisQueue.getSharedState() ^ sharedState)
							&& !(((t_sharedStateOrdering == 1) ? true : false) ^ sharedStateOrdering)
							&& !(thisQueue.getPriorityOrdering() ^ priorityOrdering);
				}

				// When the queue exists with identical properties it is returned unchanged,
				// whatever overwrite says. An exception is thrown only when the properties differ
				// and overwrite is false.
				if (exists && !overwrite && !sameProperties)
					throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS, new String[] { queueName,
							_name });
				// Delete, if queue already exists and properties are not same.
				else if (exists && !sameProperties)
				{
					// Setting exists to false after the delete makes the branch below recreate the
					// queue with the requested properties.
					_connectionHandle.deleteQueue(queueName);
					exists = false;
				}

				if (!exists)
				{
					queue = _connectionHandle.createQueue(queueName, sharedState, sharedStateOrdering, priorityOrdering);
				}
				else
				{
					queue = thisQueue;
				}

				synchronized (_destinationCache)
				{
					// The whole destination cache is cleared, so no cached Destination outlives a
					// queue that was deleted and recreated.
					_destinationCache.clear();
				}
			}
			catch (JMSException jmse)
			{
				throw new JMSSubsystemException(jmse);
			}
		}
		else
		{
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName,
					_name });
		}

		return queue;
	}

	/**
	 * Creates a new topic with the given name. If the specified topic already
	 * exists, this method deletes the existing topic and creates a new one
	 * when override is set; otherwise an exception is thrown.
	 * 
	 * @param providerKey
	 *            not used
	 * @param topicName
	 *            the name of the new topic
	 * @param override
	 *            Create topic irrespective of the existence
	 * 
	 * @throws JMSSubsystemException
	 */
	public WmTopic createTopic(String providerKey, String topicName, boolean override) throws JMSSubsystemException
	{
		WmTopic topic = null;
		if (canCreateDestinations())
		{
			try
			{
				boolean exists = false;

				// First try to see if topic already exists
				WmTopic existingTopics[] = _connectionHandle.listTopics();
				// Unlike createQueue, topic properties are never compared. An existing topic is
				// always deleted and recreated when override is set, even if nothing about it
				// changed.
				if ((existingTopics != null) && (existingTopics.length > 0))
				{
					for (WmTopic existingTopic : existingTopics)
					{
						if (existingTopic.getName().equals(topicName))
						{
							exists = true;
							break;
						}
					}
				}

				if (exists && !override)
					throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS, new String[] { topicName,
							_name });
				else if (exists)
					_connectionHandle.deleteTopic(topicName);

				topic = _connectionHandle.createTopic(topicName);
				synchronized (_destinationCache)
				{
					_destinationCache.clear();
				}
			}
			catch (JMSException jmse)
			{
				throw new JMSSubsystemException(jmse);
			}
		}
		else
		{
			// The topic path also reports UNSUPPORTED_ACTION_CREATE_QUEUE when destination
			// creation is not allowed.
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { topicName,
					_name });
		}

		return topic;
	}

	public int getCSQSize()
	{
		return _csqSize;
	}

	public void setCSQSize(int csqSize)
	{
		_csqSize = csqSize;
	}

	public boolean isCSQDrainInOrder()
	{
		return _csqDrainInOrder;
	}

	public void setTempQueueCreateOpt(boolean tmpQCreateOption)
	{
		_tempQueueCreateOption = tmpQCreateOption;
	}

	public boolean isTempQueueCreateAllowed()
	{
		return _tempQueueCreateOption;
	}

	public void setProducerSessionPoolSize(int producerSessionPoolSize)
	{
		_producerSessionPoolSize = producerSessionPoolSize;
	}

	public int getProducerSessionPoolSize()
	{
		return _producerSessionPoolSize;
	}

	public int isCacheProducersPoolSize()
	{
		return _cacheProducersPoolSize;
	}

	public void setCacheProducersPoolSize(int cacheProducersPoolSize)
	{
		_cacheProducersPoolSize = cacheProducersPoolSize;
	}

	public String getCacheProducersQueueList()
	{
		return _cacheProducersQueueList;
	}

	public void setCacheProducersQueueList(String cacheProducersQueueList)
	{
		_cacheProducersQueueList = cacheProducersQueueList;
	}
	
	public void setCacheProducersTopicList(String cacheProducersTopicList)
	{
		_cacheProducersTopicList = cacheProducersTopicList;
	}

	public String getCacheProducersTopicList()
	{
		return _cacheProducersTopicList;
	}

	public void setCSQDrainInOrder(boolean csqDrainInOrder)
	{
		_csqDrainInOrder = csqDrainInOrder;
	}
	
	public boolean getAllowNewConnectionPerTrigger()
	{
		return _allowNewConnectionPerTrigger;
	}

	public void setAllowNewConnectionPerTrigger(boolean allowNewConnectionPerTrigger)
	{
		_allowNewConnectionPerTrigger = allowNewConnectionPerTrigger;
	}	

	public boolean isManageDestinations()
	{
		return _manageDestinations;
	}

	public void setManageDestinations(boolean manageDestinations)
	{
		_manageDestinations = manageDestinations;
	}

	/**
	 * Set the last encountered error on this connection. This is used to track
	 * connection errors, to give the operator an indicator for where the
	 * problem may lie.
	 */
	public void setLastError(Throwable t)
	{
		_lastError = t;
		// A system-generated alias disables itself on its first non-null error, and it then stays
		// disabled until it is enabled again. A null argument only clears the stored error.
		if ((t != null) && (_systemGenerated))
			_enabled = false;
	}

	/**
	 * Get whether this connection alias has an trigger dependency on it
	 */
	public boolean hasTriggerDependency()
	{
		return _triggerDependency;
	}

	/**
	 * Set whether this connection alias has an trigger dependency on it
	 */
	public void setTriggerDependency(boolean triggerDependency)
	{
		_triggerDependency = triggerDependency;
	}

	/**
	 * Get the number of failed connection attempts; the count is reset when
	 * the given error differs from the last one recorded
	 */
	public int getFailedAttempts(Throwable t)
	{
		// The counter resets to 0 when no error has been recorded, when t is null, or when t's
		// toString differs from the last error's toString. It is kept only for a repeat of the
		// same error text.
		if (_lastError == null || (t != null && t.toString().equals(_lastError.toString())) == false)
		{
			_failedAttempts = 0;
		}
		return _failedAttempts;
	}

	/**
	 * Set the number of failed attempts
	 */
	public void setFailedAttempts(int failedAttempts)
	{
		_failedAttempts = failedAttempts;
	}

	/**
	 * Return true if this connection alias is connected.
	 */
	public boolean isConnected()
	{
		return _connectionHandle.isActive();
	}

	// Producer Session pooling methods
	/**
	 * Return flag telling if producer Session Pooling is enabled
	 */
	public boolean isProducerSessionPoolingEnabled()
	{
		// A pool size of 0 or less turns producer session pooling off entirely, including the
		// per-destination cached producer pools.
		return (_producerSessionPoolSize > 0);
	}

	/**
	 * Creates a JMS session pool for a particular destination and registers it
	 * under that destination. destName - destination name, use null for the
	 * default pool; type - 0 for a queue, 1 for a topic; poolSize - target
	 * session pool size
	 */
	private void initSessionPool(String destName, int type, int poolSize)
	{
		try
		{
			Destination dest = null;
			if (destName != null)
			{
				// A lookup failure, including a disabled alias, is caught below and logged. That
				// destination simply gets no pool, and the remaining pools are still created.
				dest = getDestination(destName, type);
			}

			// The minimum size is fixed at 1, and poolSize is the upper bound.
			SessionContextPool pool = new SessionContextPool(1, poolSize, this,
					dest);

			if (pool != null)
			{
				// The default pool is stored under a null key, which HashMap permits.
				// getPooledSessionContext falls back to that entry.
				_sessionPoolMap.put(dest, pool);
			}
		}
		catch (Exception e)
		{
			JournalLogger.logError(
					117,
					134,
					new Object[] { _name, type == 0 ? destName : destName + "(topic)", e });
			// After a failure only the error is logged; the debug message announcing pool creation
			// is skipped.
			return;
		}

		if (destName == null)
			JournalLogger.logDebug(115, 134,
					new Object[] { _name, poolSize });
		else
			JournalLogger.logDebug(116, 134,
					new Object[] { _name, type == 0 ? destName : destName + "(topic)", poolSize });

	}

	/**
	 * destroys JMS session pool.
	 */
	private void destroySessionPool()
	{
		synchronized (_sessionPoolMap)
		{
			Iterator<SessionContextPool> poolsIt = _sessionPoolMap.values().iterator();
			while (poolsIt.hasNext())
			{
				SessionContextPool pool = poolsIt.next();
				if (pool != null)
				{
					pool.destroy();
					pool = null;
				}
			}

			_sessionPoolMap.clear();

		}
	}

	/**
	 * Return PooledSessionContext object that corresponds to the destination
	 */
	public PooledSessionContext getPooledSessionContext(Destination dest)
			throws ResourceUnavailableException, JMSSubsystemException
	{
		// This read is not synchronized on _sessionPoolMap, while startConnection and
		// destroySessionPool do lock the map when they change it.
		SessionContextPool pool = _sessionPoolMap.get(dest);
		if (pool == null)
		{
			// Get the default pool
			pool = _sessionPoolMap.get(null);
			// With no per-destination pool and no default pool, the method returns null instead of
			// throwing. Callers must handle null when pooling is off.
			if (pool == null)
			{
				return null;
			}

		}

		PooledSessionContext ref = pool.allocate();
		try
		{
			// A session that has passed its block-time threshold is released and a second one is
			// allocated. That second session is refreshed only if it has also timed out, since
			// another caller may have refreshed it in the meantime.
			if (ref.hasTimedOut())
			{
				// Block_time threshold exceeded. Refresh the reference in
				// the context wrapper if no on else has yet done that
				ref.poolRelease();
				ref = pool.allocate();
				if (ref.hasTimedOut())
					ref.refreshSession();
			}
		}
		catch (JMSSubsystemException e)
		{
			// Every failure returns the session to the pool before the exception propagates, so a
			// failed refresh does not shrink the pool.
			ref.poolRelease();
			throw e;
		}
		catch (Throwable e)
		{
			ref.poolRelease();
			throw new JMSSubsystemException(e);
		}

		return ref;
	}

	/**
	 * Create a session on the underlying JMS connection
	 * 
	 * @param ackType
	 *            the JMS acknowledgement type. Should be one of:
	 *            <code>Session.AUTO_ACKNOWLEDGE</code>,
	 *            <code>Session.CLIENT_ACKNOWLEDGE</code>, or
	 *            <code>Session.DUPS_OK_ACKNOWLEDGE</code>
	 */
	public Session createSession(String assetName, int ackType) throws JMSSubsystemException,
			ResourceUnavailableException
	{
		return _connectionHandle.createSession(assetName, ackType);
	}

	/**
	 * Create a transacted session on the underlying JMS connection
	 */
	public TransactedSession createTransactedSession(String assetName) throws JMSSubsystemException,
			ResourceUnavailableException
	{
		return _connectionHandle.createTransactedSession(assetName);
	}

	/**
	 * Create a transacted session on the underlying JMS connection
	 */
	public TransactedSession createTransactedSession(String assetName, String brokerURL) throws JMSSubsystemException,
			ResourceUnavailableException
	{
		return _connectionHandle.createTransactedSession(assetName, brokerURL);
	}

	/**
	 * Create a transacted session on the underlying JMS connection for use with
	 * a connection where a policy has been defined but which is configured to
	 * override it.
	 */
	public TransactedSession createPolicyOverrideTransactedSession(String assetName, String brokerURL)
			throws JMSSubsystemException, ResourceUnavailableException
	{
		return _connectionHandle.createPolicyOverrideTransactedSession(assetName, brokerURL);
	}

	public boolean isPublishingSuspended()
	{
		return _connectionHandle.isPublishingSuspended();
	}

	/**
	 * Return the metadata of the underlying JMS connection
	 * 
	 * @throws ResourceUnavailableException
	 */
	public ConnectionMetaData getMetaData() throws ResourceUnavailableException
	{
		return _connectionHandle.getMetaData();
	}

	/**
	 * Return the ErrorResolver associated with this connection. It is chosen
	 * by the JMS Provider name when the connection is started.
	 */
	public ErrorResolver getErrorResolver()
	{
		return _errorResolver;
	}

	public boolean keepAlive()
	{
		boolean ping = false;
		try
		{
			_connectionHandle.keepAlive();
			ping = true;
		}
		catch (Exception e)
		{
			JournalLogger.logError(20, 134, new String[] {
					getName(), e.toString() });
		}
		return ping;
	}

	/**
	 * Return a Queue or Topic object for the given destination name and type.
	 * 
	 * @param name
	 * @param type
	 *            0 for a queue, 1 for a topic
	 * 
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public Destination getDestination(String name, int type) throws JMSSubsystemException,
			ResourceUnavailableException
	{
		if (!_connectionHandle.isAvailable())
		// This will be thrown if Connection Factory is not initialized and not
		// started
		{
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
					new String[] { _name });
		}

		// The cache key combines name and type, so "X" as queue (key "X_0") and "X" as topic (key
		// "X_1") are cached separately.
		String key = name + "_" + type;
		Destination dest = null;

		synchronized (_destinationCache)
		{
			// First, check if the destination is in the cache.
			Object d = _destinationCache.get(key);
			if (d != null)
				dest = (Destination) d;
			else
			// Throws JMSSubsystemException, ResourceUnavailableException
			{
				try
				{
					dest = lookupDestination(name, type);
				}
				catch (JMSSubsystemException jmsse)
				{
					// Configuration-type failures are rethrown as JMSSubsystemException, and only
					// other exceptions become an unconfirmed ResourceUnavailableException. A
					// failed lookup is never cached, so the next call looks it up again.
					throw jmsse; // Not counted as resource unavailability
				}
				catch (InvalidDestinationException ide)
				{
					throw new JMSSubsystemException(ide);
				}
				catch (NameNotFoundException nnfe)
				{
					throw new JMSSubsystemException(nnfe);
				}
				catch (Exception e) // Other exceptions should be considered as
									// Resource unavailability
				{
					ResourceUnavailableException rue = new ResourceUnavailableException(e);
					rue.setConfirmed(false);
					throw rue;
				}
				_destinationCache.put(key, dest);
			}
		}
		return dest;
	}

	/**
	 * Return a temporary Queue object
	 * 
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public Queue getTemporaryQueue() throws JMSSubsystemException, ResourceUnavailableException
	{
		return _connectionHandle.getTemporaryQueue();
	}

	// --------------------------------------------------------
	// protected methods
	// --------------------------------------------------------

	/**
	 * Look up the connection factory, create and start the connection.
	 * 
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	protected void startConnection() throws Exception
	{
		// This property is set globally for the whole JVM on every start attempt, before the
		// connected and enabled check.
		System.setProperty("oracle.jms.j2eeCompliant", "TRUE");

		ConnectionFactory factory = null;
		// Starting an alias that is already connected or is disabled does nothing. It also skips
		// the provider metadata refresh, the observer notification, and the startup wake-up.
		if (!isConnected() && isEnabled())
		{
			try
			{
				factory = lookupConnectionFactoryAndInitVars();
			}
			catch (Exception e)
			{
				// Every failure branch releases context resources and records the error, which for
				// a system-generated alias also disables it through setLastError.
				releasesContextResources();
				setLastError(e);
				throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, e.toString());

			}
			catch (ExceptionInInitializerError eie)
			{
				eie.printStackTrace();
				String s = eie.toString();
				Throwable e = eie.getException();
				if (e != null)
					s += ": " + e.toString();
				releasesContextResources();
				setLastError(eie);
				throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, s);
			}
			catch (Throwable t)
			{
				releasesContextResources();
				setLastError(t);
				throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, t.toString());
			}

			try
			{
				checkForPolicy(factory);
			}
			catch (JMSSubsystemException jmse)
			{
				releasesContextResources();
				setLastError(jmse);
				throw jmse;
			}

			// An XA alias needs an XAConnectionFactory. This check runs after the policy check and
			// before any connection is created, so there is nothing to close here.
			if ((getTransactionType() == TRANSACTION_TYPE_XA) && (!(factory instanceof XAConnectionFactory)))
			{
				JMSSubsystemException jmse = new JMSSubsystemException(
						JMSBundle.TX_TYPE_MUST_BE_XA);
				setLastError(jmse);
				throw jmse;
			}

			try
			{
				_connectionHandle.initConnection(factory);
			}
			catch (Throwable t)
			{
				// A partly initialized connection is closed before context resources are released.
				_connectionHandle.close();
				releasesContextResources();
				setLastError(t);
				throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION,
						t.getLocalizedMessage());
			}

			try
			{
				_connectionHandle.startConnection();
				// Cache clearing and pool creation are done inside the _destinationCache lock.
				// initSessionPool calls getDestination, which takes the same lock again; that
				// works only because Java monitors are reentrant.
				synchronized (_destinationCache)
				{
					_destinationCache.clear();

					// Init producer session pooling
					if (_producerSessionPoolSize > 0)
					{
						synchronized (_sessionPoolMap)
						{
							// Per-destination pools are built only when both pool sizes are
							// positive, because setFromData forces the cache size to 0 whenever
							// the session pool size is 0.
							if (_cacheProducersPoolSize > 0)
							{
								String name = null;
								if (_cacheProducersQueueList != null && _cacheProducersQueueList.length() > 0)
								{
									// Entries are separated by semicolons and trimmed, and blank
									// entries are skipped. For example, "Q1; ;Q2" creates pools
									// for Q1 and Q2 only. A repeated name replaces the earlier
									// pool in the map.
									StringTokenizer st = new StringTokenizer(_cacheProducersQueueList, ";");
									while (st.hasMoreTokens())
									{
										name = st.nextToken();
										if (name != null)
										{
											name = name.trim();
											if (name.length() > 0)
											{
												initSessionPool(name, 0, _cacheProducersPoolSize);
											}
										}
									}
								}
								if (_cacheProducersTopicList != null && _cacheProducersTopicList.length() > 0)
								{
									StringTokenizer st = new StringTokenizer(_cacheProducersTopicList, ";");
									while (st.hasMoreTokens())
									{
										name = st.nextToken();
										if (name != null)
										{
											name = name.trim();
											if (name.length() > 0)
											{
												initSessionPool(name, 1, _cacheProducersPoolSize);
											}
										}
									}
								}
							}
							// init default pool
							initSessionPool(null, 0, _producerSessionPoolSize);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while starting the connection or building the pools closes the
				// connection and is reported as a resource problem, not as a configuration error.
				_connectionHandle.close();
				releasesContextResources();
				setLastError(e);
				throw new ResourceUnavailableException(e);
			}
		}
		else
		{
			return;
		}

		// Store connection info for future reference and install an
		// ErrorResolver matching the JMS Provider name

		try
		{
			// A failure to read the metadata is ignored, so the provider fields keep their earlier
			// values. A null _providerName then selects DefaultErrorResolver.
			ConnectionMetaData metaData = _connectionHandle.getMetaData();
			_providerName = metaData.getJMSProviderName();
			_providerVersion = metaData.getProviderVersion();
			_providerMajorVersion = metaData.getProviderMajorVersion();
			_providerMinorVersion = metaData.getProviderMinorVersion();
		}
		catch (Exception e)
		{
		}

		if (_providerName == null)
		{
			// The existing resolver is kept if it already has the required type, so restarting
			// against the same provider does not replace it.
			if ((_errorResolver == null) || !(_errorResolver instanceof DefaultErrorResolver))
			{
				_errorResolver = new DefaultErrorResolver();
			}
		}
		else if (_providerName.equals(ConnectionAlias.WEBM_JMS_PROVIDER))
		{
			if ((_errorResolver == null) || !(_errorResolver instanceof WmErrorResolver))
			{
				_errorResolver = new WmErrorResolver();
			}
		}
		else if (_providerName.equals(ConnectionAlias.IBM_WEBSPHERE_MQ))
		{
			if ((_errorResolver == null) || !(_errorResolver instanceof WebSphereMQErrorResolver))
			{
				_errorResolver = new WebSphereMQErrorResolver();
			}
		}
		else if (_providerName.equals(ConnectionAlias.BEA_WEBLOGIC))
		{
			if ((_errorResolver == null) || !(_errorResolver instanceof DefaultErrorResolver))
			{
				_errorResolver = new DefaultErrorResolver();
			}
		}
		else if (_providerName.equals(ConnectionAlias.SONIC_MQ))
		{
			if ((_errorResolver == null) || !(_errorResolver instanceof DefaultErrorResolver))
			{
				_errorResolver = new DefaultErrorResolver();
			}
		}
		else
		{
			if ((_errorResolver == null) || !(_errorResolver instanceof DefaultErrorResolver))
			{
				_errorResolver = new DefaultErrorResolver();
			}
		}

		// Observers are notified only after a successful start; every failure path above has
		// already thrown.
		super.setChanged();
		super.notifyObservers(Integer.valueOf(CONNECTION_STARTED));
		setFailedAttempts(0);
		_systemGenerated = false;
		// aliasStarted is set before notifyAll, so a waiter that is woken, or one that arrives
		// later, sees the alias as started.
		aliasStarted = true;

		notifyForAliasStartup();
	}

	/**
	 * Convert the metadata from this connection alias into an IData object.
	 */
	public IData getConnectionMetaDataAsData()
	{
		IData doc = IDataFactory.create();
		IDataCursor dc = doc.getCursor();
		IDataUtil.put(dc, "aliasName", getName());
		IDataUtil.put(dc, "transactionType", String.valueOf(getTransactionType()));
		dc.destroy();
		return doc;
	}

	/**
	 * Get the client-side queue associated with this connection alias.
	 */
	public ClientSideQueue getOutboundCSQ()
	{
		return _csq;
	}

	@Override
	public int compareTo(ConnectionAlias other) throws ClassCastException
	{
		// Aliases are ordered by name. The name is non-null once setFromData has succeeded.
		return this.getName().compareTo(other.getName());
	}

	// --------------------------------------------------------
	// other methods
	// --------------------------------------------------------

	/**
	 * Initialize the settings of this connection alias from the given IData.
	 * 
	 * @param jmsData
	 *            the alias settings; "aliasName" and a valid
	 *            "transactionType" are required
	 * 
	 * @throws JMSSubsystemException
	 */
	protected void setFromData(IData jmsData) throws JMSSubsystemException
	{
		IDataCursor dc = jmsData.getCursor();
		String name = IDataUtil.getString(dc, "aliasName");
		String clientID = IDataUtil.getString(dc, "clientID");
		String transactionType = IDataUtil.getString(dc, "transactionType");
		// A missing csqSize becomes -1, and any value below -1 is clamped to -1.
		int csqSize = IDataUtil.getInt(dc, "csqSize", -1);
		if (csqSize < -1)
			csqSize = -1;

		if ((name == null) || (name.length() < 1))
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
					"connectionAliasName");
		// transactionType must be exactly the string "0", "1" or "2". Values like " 1" or "01" are
		// rejected, so the Integer.valueOf call below cannot fail.
		if (transactionType == null
				|| !(transactionType.equals("" + TRANSACTION_TYPE_NONE)
						|| transactionType.equals("" + TRANSACTION_TYPE_LOCAL) || transactionType
						.equals("" + TRANSACTION_TYPE_XA)))
			throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] {
					"transactionType", String.valueOf(transactionType) });

		_name = name;
		_clientID = clientID;
		_transactionType = Integer.valueOf(transactionType);
		_jmsUser = IDataUtil.getString(dc, "user");
		_classLoaderName = IDataUtil.getString(dc, "classLoader");
		_description = IDataUtil.getString(dc, "description");
		_enabled = IDataUtil.getBoolean(dc, "enabled", false);
		_csqSize = csqSize;
		_systemGenerated = IDataUtil.getBoolean(dc, "systemGenerated", false);

		String pw = IDataUtil.getString(dc, "password"); // may be null

		// Receiving the masked value "*****" that getAsData sends out means the password was not
		// changed, so the stored password is read back instead of overwriting it with the stars.
		if ((pw != null) && !pw.equals(displayPass))
			_jmsPass = savePassword(pw);
		else
			_jmsPass = retrievePassword();

		String csqDrainInOrderStr = IDataUtil.getString(dc, "csqDrainInOrder");
		if ((csqDrainInOrderStr != null) && (csqDrainInOrderStr.equals("on") || csqDrainInOrderStr.equals("true")))
			_csqDrainInOrder = true;
		else
			_csqDrainInOrder = false;

		// Create temporary Queue Option
		String tmpQCreateOpt = IDataUtil.getString(dc, "optTempQueueCreate");
		// A missing optTempQueueCreate defaults to allowed. Any value other than "on" or "true"
		// disables it.
		if (tmpQCreateOpt == null)
			_tempQueueCreateOption = true; // Default
		else
		{
			if ((tmpQCreateOpt.equals("on") || tmpQCreateOpt.equals("true")))
				_tempQueueCreateOption = true;
			else
				_tempQueueCreateOption = false;
		}

		String manageDestinationsStr = IDataUtil.getString(dc, "manageDestinations");
		if ((manageDestinationsStr != null)
				&& (manageDestinationsStr.equals("on") || manageDestinationsStr.equals("true")))
			_manageDestinations = true;
		else
			_manageDestinations = false;

		String allowNewConnectionPerTriggerStr = IDataUtil.getString(dc, "allowNewConnectionPerTrigger");
		if ((allowNewConnectionPerTriggerStr != null)
				&& (allowNewConnectionPerTriggerStr.equals("on") || allowNewConnectionPerTriggerStr.equals("true")))
			_allowNewConnectionPerTrigger = true;
		else
			_allowNewConnectionPerTrigger = false;

		// Establish Producer session pool size
		_producerSessionPoolSize = IDataUtil.getInt(dc, "producerSessionPoolSize", 0);

		// Establish Cache Producers pool size
		_cacheProducersPoolSize = IDataUtil.getInt(dc, "cacheProducersPoolSize", 0);

		// Get target queue list and topic list
		_cacheProducersQueueList = IDataUtil.getString(dc, "cacheProducersQueueList");
		_cacheProducersTopicList = IDataUtil.getString(dc, "cacheProducersTopicList");

		// These rules cascade: no session pool means no cached producer pool, and no cached
		// producer pool means empty destination lists. For example, session 0 with cache 5 and
		// list "Q1" becomes 0, 0 and "".
		if (_producerSessionPoolSize == 0)
		{
			_cacheProducersPoolSize = 0;
		}

		if (_cacheProducersPoolSize == 0)
		{
			_cacheProducersQueueList = "";
			_cacheProducersTopicList = "";
		}
		
		dc.destroy();
	}

	/**
	 * Return an IData that contains all of the information about this
	 * connection
	 * 
	 * @param addRuntimeData
	 *            also include connection state, last error, message count,
	 *            trigger dependency and a masked password
	 */
	public IData getAsData(boolean addRuntimeData)
	{
		IData doc = IDataFactory.create();
		IDataCursor dc = doc.getCursor();
		IDataUtil.put(dc, "aliasName", _name);
		IDataUtil.put(dc, "description", _description);
		IDataUtil.put(dc, "clientID", _clientID);
		IDataUtil.put(dc, "user", _jmsUser);
		IDataUtil.put(dc, "classLoader", getClassLoaderName());
		IDataUtil.put(dc, "enabled", String.valueOf(isEnabled()));
		IDataUtil.put(dc, "csqSize", String.valueOf(_csqSize));
		IDataUtil.put(dc, "csqDrainInOrder", String.valueOf(_csqDrainInOrder));
		IDataUtil.put(dc, "optTempQueueCreate", String.valueOf(_tempQueueCreateOption));
		IDataUtil.put(dc, "transactionType", String.valueOf(_transactionType));
		IDataUtil.put(dc, "systemGenerated", String.valueOf(_systemGenerated));
		IDataUtil.put(dc, "manageDestinations", String.valueOf(_manageDestinations));
		IDataUtil.put(dc, "allowNewConnectionPerTrigger", String.valueOf(_allowNewConnectionPerTrigger));		

		IDataUtil.put(dc, "producerSessionPoolSize", String.valueOf(_producerSessionPoolSize));
		IDataUtil.put(dc, "cacheProducersPoolSize", String.valueOf(_cacheProducersPoolSize));
		IDataUtil.put(dc, "cacheProducersQueueList", _cacheProducersQueueList);
		IDataUtil.put(dc, "cacheProducersTopicList", _cacheProducersTopicList);
		
		if (addRuntimeData)
		{
			IDataUtil.put(dc, "connected", String.valueOf(isConnected()));
			if (_lastError != null)
				IDataUtil.put(dc, "lastError", _lastError.toString());

			if (_csq != null)
				IDataUtil.put(dc, "messageCount", _csq.getMessageCount());
			else
				IDataUtil.put(dc, "messageCount", -1);
			IDataUtil.put(dc, "hasTriggers", _triggerDependency);

			// Only the mask is exposed, never the password, and only when a non-empty password is
			// held.
			if ((_jmsPass != null) && (_jmsPass.length() > 0))
				IDataUtil.put(dc, "password", displayPass);
		}

		dc.destroy();
		return doc;
	}

	/**
	 * Receive notification of an asynchronous error from the JMS Provider.
	 */
	public synchronized void onException(JMSException jmse)
	{
		// Errors that arrive after the connection is no longer active are ignored. The connection
		// is stopped before the error is recorded.
		if (_connectionHandle.isActive())
		{
			JournalLogger.logError(16, 134, getName(), jmse.toString());
			stopConnection(); // will close the connection & clear the caches
			setLastError(jmse);
		}
	}

	/**
	 * Stop this connection alias.
	 */
	synchronized void stopConnection()
	{
		if (!_connectionHandle.isActive())
			return; // Already stopped

		// Stopping happens before observers are notified, and observers are notified before the
		// connection closes.
		_connectionHandle.stop();
		super.setChanged();
		super.notifyObservers(Integer.valueOf(CONNECTION_CLOSING));
		_connectionHandle.close();
		synchronized (_destinationCache)
		{
			_destinationCache.clear();
		}
		destroySessionPool();
		aliasStarted = false;
	}

	/**
	 * Stop this connection alias, waiting the given delay before closing it.
	 */
	synchronized void stopConnectionWithDelay(int delay)
	{
		if (!_connectionHandle.isActive())
			return; // Already stopped

		// Unlike stopConnection, observers are told about the refresh before the stop. The
		// destination cache is not cleared here.
		super.setChanged();
		super.notifyObservers(Integer.valueOf(CONNECTION_REFRESHING));
		_connectionHandle.stop();
		try
		{
			// The delay gives in-flight work time to finish, and it runs while holding this
			// alias's monitor. An interrupt ends the wait early, the interrupt status is not
			// restored, and the close still goes ahead.
			Thread.sleep(delay);
		}
		catch (InterruptedException iex)
		{
		}
		_connectionHandle.close();
		destroySessionPool();
		aliasStarted = false;
	}

	/**
	 * Notify observers that this connection alias is shutting down.
	 */
	void shutdown()
	{
		super.setChanged();
		super.notifyObservers(Integer.valueOf(CONNECTION_SHUTDOWN));
		aliasStarted = false;
	}

	/**
	 * The connection is being deleted from the store. Clean up the client-side
	 * queue of this alias.
	 * 
	 * @throws Exception
	 */
	void destroy() throws Exception
	{
		// Only a disabled alias may be destroyed. A failure while destroying the client-side queue
		// is logged and not rethrown.
		if (isEnabled())
			throw new JMSSubsystemException(JMSBundle.CANNOT_DELETE_ENABLED_ALIASES);

		try
		{
			ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
			if (null != csqFactory)
			{
				csqFactory.destroy(getName());
			}
		}
		catch (Exception e)
		{
			JournalLogger.logError(17, 134, getName(), e.toString());
		}

	}

	// --------------------------------------------------------
	// static methods
	// --------------------------------------------------------

	/**
	 * Construct the password handle for this connection alias from its name.
	 */
	public String constructPasswordHandle()
	{
		return constructPasswordHandle(_name);
	}

	/**
	 * Construct the password handle for a connection alias with the given
	 * name.
	 */
	public static String constructPasswordHandle(String name)
	{
		// The handle is derived only from the alias name, so renaming an alias changes where its
		// password is stored.
		return "wm.is.admin.jmsConnectionAlias." + name;
	}

	/**
	 * Generate a unique ID to be used as a client ID, queue name, etc...
	 */
	public static String generateUniqueID()
	{
		String unique = UUID.generate();
		// '@', '\\', '#', '/' and '=' in the generated ID are each replaced with '_'.
		unique = unique.replace('@', '_');
		unique = unique.replace('\\', '_');
		unique = unique.replace('#', '_');
		unique = unique.replace('/', '_');
		unique = unique.replace('=', '_');

		return unique;
	}

	// --------------------------------------------------------
	// private methods
	// --------------------------------------------------------

	/**
	 * Store the password for this connection aliases in the outbound password
	 * store.
	 * 
	 * @param password
	 */
	private String savePassword(String password)
	{
		// Save password to password storage
		final String handle = constructPasswordHandle();
		// A null password is stored as an empty string, but the original argument is still what
		// gets returned.
		final String pw = (password == null ? "" : password);

		WmSecureString secPw = new WmSecureString(pw);
		try
		{
			OutboundPasswordManager.storePassword(handle, secPw);
		}
		catch (PasswordManagerException pme)
		{
			JournalLogger.logError(91, 134,
					handle, pme);
			return null;
		}
		return password;

	}

	/**
	 * Retrieve the password for this connection aliases from the outbound
	 * password store.
	 */
	private String retrievePassword()
	{
		String returnPass = null;
		final String handle = constructPasswordHandle();

		try
		{
			WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
			if (secPw != null)
				returnPass = secPw.toString();
		}

		catch (PasswordManagerException pme)
		{
			JournalLogger.logError(90, 134,
					handle, pme);
		}

		return returnPass;
	}

	/**
	 * Notify that the passed in asset will be closing.
	 */
	public void notifyAssetClosing(String assetName)
	{
		_connectionHandle.closeConnectionForAsset(assetName);
	}

	/**
	 * Indicates whether this ConnectionAlias is able to be interrupted when
	 * retrieving messages. Connection aliases to IBM WebSphere MQ and those
	 * using a cluster policy cannot be interrupted; all others can.
	 */
	public boolean canInterruptRetrieval()
	{
		// The comparison is written this way round so that a null _providerName, before any start,
		// is handled without an exception.
		if (IBM_WEBSPHERE_MQ.equals(_providerName) || isUsingClusterPolicy())
			return false;		
		else
			return true;
	}

	/**
	 * Refresh the WS-D of every JMS trigger that uses this connection alias.
	 */
	protected void refreshWSD()
	{
		String[] sortedArr = JMSTriggerFacade.getSortedJMSTriggerNames(1);
		if ((sortedArr != null) && sortedArr.length > 0)
		{
			for (int index = 0; index < sortedArr.length; index++)
			{
				try
				{
					JMSTriggerFacade objTRFacade = new JMSTriggerFacade(sortedArr[index]);
					// Only triggers bound to this alias by name are refreshed. A failure in one
					// trigger is printed and the loop continues with the rest.
					if (this.getName().equals(objTRFacade.getAliasName()))
						objTRFacade.refreshWSD();
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		}
	}	
	
	public void waitForAliasStartup()
	{
		synchronized(startupLock)
		{
			// Checking aliasStarted under the lock avoids waiting when the start has already
			// happened. There is a single wait with no loop, so any wake-up or interrupt returns,
			// whatever the state.
			if (aliasStarted)
			{
				return;
			}
			try
			{
				startupLock.wait();
			} catch (Exception e) {}
		}
	}
	
	private void notifyForAliasStartup()
	{
		synchronized(startupLock)
		{
			startupLock.notifyAll();
		}

	}


	//--------------------------------------------------------
	// protected abstract methods
	//--------------------------------------------------------	
	/**
	 * This method checks if there are any application resources referring to this connection alias
	 */
	protected abstract void checkDependencies();

	/**
	 * Get the initialized connection factory
	 * @return The connection factory
	 * @throws Exception
	 */
	protected abstract ConnectionFactory lookupConnectionFactory() throws Exception;

	/**
	 * Get the initialized connection factory. Also initialize local variables.
	 * @return The connection factory
	 * @throws Exception
	 */
	protected abstract ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception;	
	
	
	/**
	 * Lookup the destination with the given name and type
	 * @param name
	 * @param type
	 */
	protected abstract Destination lookupDestination(String name, int type) throws Exception;	

	/**
	 * Release any resources obtained from the context (if any) 
	 */
	protected abstract void releasesContextResources();

	/**
	 * Return the association type (via JNDI or explicit configuration) for this connection alias
	 * @return ASSOCIATION_TYPE_WM or ASSOCIATION_TYPE_JNDI
	 */
	protected abstract int getAssociationType();
	
	/**
	 * Check the connection factory for the presence of policies
	 */
	protected abstract void checkForPolicy(ConnectionFactory factory) throws JMSSubsystemException;

	/**
	 * This method checks if any connection factories have been updated
	 */
	protected abstract void checkUpdateStatus();	
	
	/**
	 * This method returns true whenever a cluster connection factory is either being deleted, modified or added.
	 * @return 
	 */	
	protected abstract boolean isUpdating();		
	
	/**
	 * Return the subscriber client info for the given agent id.
	 */
    public abstract BrokerClientInfo getSubscriberClientInfo(String parentAgentId);
   
	// --------------------------------------------------------
	// constants
	// --------------------------------------------------------

	/** Used to identify that this is a webMethods JMS Provider */
	public static final String WEBM_JMS_PROVIDER = "webMethods JMS Provider";

	/** Used to identify that this is an IBM WebSphere MQ JMS Provider */
	public static final String IBM_WEBSPHERE_MQ = "IBM WebSphere MQ";

	/** Used to identify that this is a BEA WebLogic JMS Provider */
	public static final String BEA_WEBLOGIC = "BEA Systems, Inc.";

	/** Used to identify that this is a SonicMQ JMS Provider */
	public static final String SONIC_MQ = "SonicMQ";

	/** Association type indicating that this is JNDI association */
	public static final int ASSOCIATION_TYPE_JNDI = 0;

	/** Association type indicating that this is a WM association type */
	public static final int ASSOCIATION_TYPE_WM = 1;
	
	/** Transaction type indicating that no local transaction should be used */
	public static final int TRANSACTION_TYPE_NONE = 0;

	/** Transaction type indicating that a local transaction is required */
	public static final int TRANSACTION_TYPE_LOCAL = 1;

	/** Transaction type indicating that an XA transaction is required */
	public static final int TRANSACTION_TYPE_XA = 2;

	/** Notification state constant indicating the connection has started */
	public static final int CONNECTION_STARTED = 0;

	/** Notification state constant indicating the connection is closing */
	public static final int CONNECTION_CLOSING = 1;

	/**
	 * Notification state constant indicating the connection is shutting down
	 */
	public static final int CONNECTION_SHUTDOWN = 2;

	/**
	 * Notification state constant indicating the connection is refreshing
	 */
	public static final int CONNECTION_REFRESHING = 3;

	/** Asset name used for consumer sessions */
	public static final String DEFAULT_CONSUMER_ASSET = "DEFAULT_CONSUMER_ASSET";

	/** Asset name used for producer sessions */
	public static final String DEFAULT_PRODUCER_ASSET = "DEFAULT_PRODUCER_ASSET";

	/** Default class loader for loading connection definitions */
	public static final String DEFAULT_CLASS_LOADER_NAME = "INTEGRATION_SERVER";

	/**
	 * Display some stars instead of the password
	 */
	public final static String displayPass = "*****";

// --------------------------------------------------------
	// data members
	// --------------------------------------------------------
	private HashMap<Destination, SessionContextPool> _sessionPoolMap = new HashMap<Destination, SessionContextPool>();
	
	/** Cache of looked-up destinations, keyed by name and type */
	private HashMap<String, Destination> _destinationCache;

	protected String _name;
	protected String _description;
	protected String _clientID;
	protected String _classLoaderName;
	protected String _jmsUser;
	protected String _jmsPass;
	protected int _transactionType;
	protected boolean _enabled;
	protected int _csqSize;
	protected boolean _csqDrainInOrder;
	protected boolean _manageDestinations;
	protected boolean _allowNewConnectionPerTrigger;
	protected String _providerName;
	protected String _providerVersion;
	protected int _providerMajorVersion;
	protected int _providerMinorVersion;
	protected boolean _systemGenerated;

	protected boolean _tempQueueCreateOption;
	// Attributes used for producer pooling
	protected int _producerSessionPoolSize;
	protected int _cacheProducersPoolSize;
	protected String _cacheProducersQueueList;
	protected String _cacheProducersTopicList;

	protected Throwable _lastError;

	protected boolean _triggerDependency;
	protected int _failedAttempts;
	protected int _clusterPolicy;	
	
	protected boolean _isUsingClusterPolicy;
	protected boolean _isClusterPolicyOverride;
	protected boolean _isXAMultiSend;		
	
	protected ConnectionHandle _connectionHandle;
	private ClientSideQueue _csq;
	private ErrorResolver _errorResolver = null;
	private Object startupLock = new Object();
	private boolean aliasStarted = false;
}
