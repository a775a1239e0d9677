/*
 * Holds one connection alias's link to its JMS provider. createConnectionHandle, then
 * initConnection, builds the shared connection with the alias's credentials and client id;
 * startConnection starts it and marks the handle active. After that, sessions, transacted sessions
 * and the temporary queue come through connectionFor, which refuses when the handle is not active
 * and may hand a trigger a started connection of its own. Destination listing and deletion call
 * provider methods on the connection by reflection, and queues and topics created here are
 * remembered in a prefixed map so they still show in listings. close ends the shared connection,
 * every per-trigger one and the cached temporary queue.
 */
package com.wm.app.b2b.server.jms;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

/**
 * The provider connection of a connection alias: the connection made from the alias's factory
 * (an XA connection for XA aliases, with the alias's user, password and client id), the sessions
 * made on it, and, for an alias that allows it, a connection of its own per trigger. Destination
 * administration works through the provider's connection where the provider offers it
 * (destroyDestination, getDestinationSource).
 */
public class ConnectionHandle {

	/**
	 * Supplies the user, password, client id and transaction type for each connection, and
	 * receives connection failures as their exception listener.
	 */
	private final ConnectionAlias _alias;
	/**
	 * Set only by initConnection; until then it is null.
	 */
	private ConnectionFactory _factory;
	/** The alias's shared connection. */
	Connection connection;
	/**
	 * Per-trigger connections keyed by asset name; each is started when made, and closed by
	 * closeConnectionForAsset or close.
	 */
	private final Map<String, Connection> _assetConnections = new HashMap<String, Connection>();
	/**
	 * Volatile because isActive and isAvailable read it without holding the handle's lock.
	 */
	private volatile boolean _active;
	/**
	 * The session that owns _tempQueue; both are made together on first request and dropped
	 * together on close.
	 */
	private Session _tempSession;
	private Queue _tempQueue;
	/**
	 * Keys are "Q:" or "T:" plus the name (a queue "orders" is "Q:orders"); guarded by the map's
	 * own monitor, not the handle's.
	 */
	private final Map<String, Destination> _created = new HashMap<String, Destination>();

	private ConnectionHandle(ConnectionAlias alias) {
		_alias = alias;
	}

	public static ConnectionHandle createConnectionHandle(ConnectionAlias alias) {
		return new ConnectionHandle(alias);
	}

	/**
	 * Credentials are passed only when the user is non-empty. An XA connection is made only when
	 * the alias is XA and the factory offers XA; otherwise a plain connection is returned even for
	 * an XA alias.
	 */
	private Connection newConnection(boolean withClientID) throws JMSException {
		String user = _alias._jmsUser;
		String pass = _alias._jmsPass;
		boolean auth = user != null && user.length() > 0;
		Connection c;
		if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA && _factory instanceof XAConnectionFactory) {
			XAConnectionFactory xf = (XAConnectionFactory) _factory;
			c = auth ? xf.createXAConnection(user, pass) : xf.createXAConnection();
		} else {
			c = auth ? _factory.createConnection(user, pass) : _factory.createConnection();
		}
		String clientID = _alias.getClientID();
		// A JMS client id can be held by only one connection at a time, so per-trigger connections
		// ask for none.
		if (withClientID && clientID != null && clientID.length() > 0) {
			c.setClientID(clientID);
		}
		c.setExceptionListener(_alias);
		return c;
	}

	/**
	 * Does not start the connection; startConnection must follow before isAvailable turns true and
	 * sessions can be made.
	 */
	public synchronized void initConnection(ConnectionFactory factory) throws JMSException {
		_factory = factory;
		connection = newConnection(true);
	}

	public synchronized void startConnection() throws JMSException {
		connection.start();
		_active = true;
	}

	public boolean isActive() {
		return _active;
	}

	public boolean isAvailable() {
		return _active && connection != null;
	}

	/**
	 * Pauses delivery but keeps the connection and leaves _active set; a failure is only
	 * debug-logged.
	 */
	public synchronized void stop() {
		try {
			if (connection != null) {
				connection.stop();
			}
		} catch (JMSException e) {
			JournalLogger.logDebug(999, 134, "[ConnectionHandle#stop] " + e);
		}
	}

	public synchronized void close() {
		// Cleared first, so connectionFor refuses new work while the connections are being closed.
		_active = false;
		for (Iterator<Connection> it = _assetConnections.values().iterator(); it.hasNext();) {
			closeQuietly(it.next());
		}
		_assetConnections.clear();
		closeQuietly(connection);
		// The temporary queue lived on the closed connection, so it is dropped and
		// getTemporaryQueue will make a new one.
		connection = null;
		_tempSession = null;
		_tempQueue = null;
	}

	private static void closeQuietly(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (JMSException e) {
			}
		}
	}

	/** Closes the connection a trigger had to itself. */
	public synchronized void closeConnectionForAsset(String assetName) {
		// An unknown asset makes remove return null, which closeQuietly ignores.
		closeQuietly(_assetConnections.remove(assetName));
	}

	/** The connection for the asset: its own when the alias allows one per trigger, else the shared one. */
	private synchronized Connection connectionFor(String assetName) throws ResourceUnavailableException {
		// True only after startConnection and before close.
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { _alias.getName() });
		}
		// The shared connection is used when the alias forbids per-trigger connections, no asset
		// is named, or the asset is one of the two default assets.
		if (!_alias.getAllowNewConnectionPerTrigger() || assetName == null
			|| ConnectionAlias.DEFAULT_CONSUMER_ASSET.equals(assetName)
			|| ConnectionAlias.DEFAULT_PRODUCER_ASSET.equals(assetName)) {
			return connection;
		}
		Connection c = _assetConnections.get(assetName);
		if (c == null) {
			try {
				// Made without the client id, started at once, and cached for the asset's later
				// sessions.
				c = newConnection(false);
				c.start();
			} catch (JMSException e) {
				throw new ResourceUnavailableException(e);
			}
			_assetConnections.put(assetName, c);
		}
		return c;
	}

	public Session createSession(String assetName, int ackType) throws JMSSubsystemException, ResourceUnavailableException {
		try {
			return connectionFor(assetName).createSession(false, ackType);
		} catch (JMSException e) {
			throw new ResourceUnavailableException(e);
		}
	}

	/** A session in a transaction: a local transacted session, or an XA session for XA aliases. */
	public TransactedSession createTransactedSession(String assetName) throws JMSSubsystemException, ResourceUnavailableException {
		Connection c = connectionFor(assetName);
		try {
			// An XA alias whose connection is not an XAConnection falls back to a locally
			// transacted session.
			if (_alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA && c instanceof XAConnection) {
				return new TransactedSession(((XAConnection) c).createXASession());
			}
			return new TransactedSession(c.createSession(true, Session.SESSION_TRANSACTED));
		} catch (JMSException e) {
			throw new ResourceUnavailableException(e);
		}
	}

	/** A single provider has no cluster members to choose by URL: the alias's own session. */
	public TransactedSession createTransactedSession(String assetName, String brokerURL) throws JMSSubsystemException,
		ResourceUnavailableException {
		// The broker URL is ignored.
		return createTransactedSession(assetName);
	}

	public TransactedSession createPolicyOverrideTransactedSession(String assetName, String brokerURL)
		throws JMSSubsystemException, ResourceUnavailableException {
		return createTransactedSession(assetName);
	}

	public synchronized Queue getTemporaryQueue() throws JMSSubsystemException, ResourceUnavailableException {
		if (_tempQueue == null) {
			try {
				// A null asset name always selects the shared connection.
				_tempSession = connectionFor(null).createSession(false, Session.AUTO_ACKNOWLEDGE);
				_tempQueue = _tempSession.createTemporaryQueue();
			} catch (JMSException e) {
				throw new ResourceUnavailableException(e);
			}
		}
		return _tempQueue;
	}

	public ConnectionMetaData getMetaData() throws ResourceUnavailableException {
		try {
			if (connection == null) {
				throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { _alias.getName() });
			}
			return connection.getMetaData();
		} catch (JMSException e) {
			throw new ResourceUnavailableException(e);
		}
	}

	/** Asks the provider something, so a dead connection shows. */
	public void keepAlive() throws Exception {
		Connection c = connection;
		if (c == null) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { _alias.getName() });
		}
		// The provider name is thrown away; the round trip is what makes a dead connection raise
		// an exception.
		c.getMetaData().getJMSProviderName();
	}

	public boolean isWebMethods() {
		return _factory instanceof WmConnectionFactory;
	}

	public boolean isClusterFactory() {
		return _factory instanceof WmConnectionFactory
			&& (((WmConnectionFactory) _factory).isClusterFactory() || ((WmConnectionFactory) _factory).isCompositeClusterFactory());
	}

	public boolean isXAMultisendAvailable() {
		return false;
	}

	public boolean isPublishingSuspended() {
		return false;
	}

	// ------------------------------------------------------------ destination administration

	private Object invoke(String name, Class[] types, Object[] args) throws JMSSubsystemException {
		// Reads the field once, so a concurrent close cannot null it between the check and the
		// call. A missing method becomes the unsupported-action error, and an exception thrown by
		// the provider method is unwrapped from InvocationTargetException.
		Connection c = connection;
		if (c == null) {
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, _alias.getName());
		}
		try {
			// getMethod finds only public methods whose declared parameter types match exactly,
			// which is why delete searches for the right class.
			Method m = c.getClass().getMethod(name, types);
			return m.invoke(c, args);
		} catch (NoSuchMethodException e) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _alias.getName());
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new JMSSubsystemException(e.getTargetException());
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		}
	}

	/** The names of the provider's destinations (and those made through this alias): queues, then topics. */
	private String[] names(boolean queues) throws JMSSubsystemException {
		List<String> l = new ArrayList<String>();
		Object source = invoke("getDestinationSource", new Class[0], new Object[0]);
		try {
			// The destination source's getQueues or getTopics returns a Set of Queue or Topic
			// objects, whose names are collected.
			Set set = (Set) source.getClass().getMethod(queues ? "getQueues" : "getTopics", new Class[0]).invoke(source, new Object[0]);
			for (Iterator it = set.iterator(); it.hasNext();) {
				Object d = it.next();
				l.add(queues ? ((Queue) d).getQueueName() : ((Topic) d).getTopicName());
			}
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		}
		synchronized (_created) {
			for (Iterator<Map.Entry<String, Destination>> it = _created.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Destination> e = it.next();
				// substring(2) strips the prefix, so "T:prices" gives "prices"; names the provider
				// already listed are not added twice.
				String n = e.getKey().substring(2);
				if (e.getKey().startsWith(queues ? "Q:" : "T:") && !l.contains(n)) {
					l.add(n);
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}

	public String[][] listDestinations() throws JMSSubsystemException {
		// Queues first, then topics; each list is a separate trip to the provider.
		return new String[][] { names(true), names(false) };
	}

	public WmQueue[] listQueues() throws JMSSubsystemException {
		String[] n = names(true);
		WmQueue[] r = new WmQueue[n.length];
		for (int i = 0; i < n.length; i++) {
			r[i] = WmJMSFactory.getQueue(n[i]);
		}
		return r;
	}

	public WmTopic[] listTopics() throws JMSSubsystemException {
		String[] n = names(false);
		WmTopic[] r = new WmTopic[n.length];
		for (int i = 0; i < n.length; i++) {
			r[i] = WmJMSFactory.getTopic(n[i]);
		}
		return r;
	}

	/** Durable subscriptions are not listed by the JMS API. */
	public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
		return new String[0];
	}

	public WmQueue createQueue(String queueName, boolean sharedState, boolean sharedStateOrdering, boolean priorityOrdering)
		throws JMSSubsystemException {
		try {
			Session s = connectionFor(null).createSession(false, Session.AUTO_ACKNOWLEDGE);
			try {
				Queue q = s.createQueue(queueName);
				// Session.createQueue only names a queue, so a consumer is opened on it and closed
				// right away to make the provider use that queue.
				s.createConsumer(q).close();
				synchronized (_created) {
					_created.put("Q:" + queueName, q);
				}
			} finally {
				s.close();
			}
		} catch (JMSException e) {
			throw new JMSSubsystemException(e);
		}
		return WmJMSFactory.getQueue(queueName);
	}

	public WmTopic createTopic(String topicName) throws JMSSubsystemException {
		try {
			Session s = connectionFor(null).createSession(false, Session.AUTO_ACKNOWLEDGE);
			try {
				Topic t = s.createTopic(topicName);
				synchronized (_created) {
					_created.put("T:" + topicName, t);
				}
			} finally {
				s.close();
			}
		} catch (JMSException e) {
			throw new JMSSubsystemException(e);
		}
		return WmJMSFactory.getTopic(topicName);
	}

	public void deleteQueue(String queueName) throws JMSSubsystemException {
		delete("Q:", queueName);
	}

	public void deleteTopic(String topicName) throws JMSSubsystemException {
		delete("T:", topicName);
	}

	private void delete(String kind, String name) throws JMSSubsystemException {
		Destination d;
		synchronized (_created) {
			d = _created.remove(kind + name);
		}
		try {
			// A destination not made through this handle is rebuilt from its name on a short-lived
			// session.
			if (d == null) {
				Session s = connectionFor(null).createSession(false, Session.AUTO_ACKNOWLEDGE);
				try {
					d = kind.equals("Q:") ? (Destination) s.createQueue(name) : s.createTopic(name);
				} finally {
					s.close();
				}
			}
		} catch (JMSException e) {
			throw new JMSSubsystemException(e);
		}
		Class dc = null;
		// Walks up the superclasses to one whose name ends in ActiveMQDestination, because the
		// reflective lookup needs destroyDestination's declared parameter type. If none is found,
		// the destination's own class is used.
		for (Class c = d.getClass(); c != null && dc == null; c = c.getSuperclass()) {
			if (c.getName().endsWith("ActiveMQDestination")) {
				dc = c;
			}
		}
		invoke("destroyDestination", new Class[] { dc == null ? d.getClass() : dc }, new Object[] { d });
	}
}
