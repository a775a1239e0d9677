/*
 * Builds two transient-store factories lazily and keeps their consumers, stores and queues in
 * static fields. initDefault builds the default group, with three message stores and four simple
 * queues. initTrigger builds the trigger group's consumer, and each getter or persist call runs
 * the matching init first. Trigger stores are looked up or created by trigger name. Store errors
 * become PersistenceException and duplicate-document errors become DupeMsgException. shutDown
 * closes and clears both factories, so the next use builds them again.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.util.Properties;

/**
 * The dispatcher's document stores, kept in the transient store: the default store group holds
 * the inbound store (documents from the broker waiting to be routed to triggers), the volatile
 * inbound store, and the outbound queues (documents waiting for the broker, and their retries);
 * the trigger store group holds one store per trigger. The stores are made on first use.
 */
public final class PersistenceManager {

	/**
	 * The acknowledge mode given when creating each consumer and message store in this class.
	 */
	static final byte CLIENT_ACK = 2;

	/**
	 * A non-null factory marks its group as built; the init methods test it, and the shutdown
	 * methods reset it.
	 */
	private static ITSFactory _defaultFactory;
	private static ITSFactory _triggerFactory;
	private static IConsumer _inboundConsumer;
	private static IConsumer _triggerConsumer;
	private static IMessageStore _inboundStore;
	private static IMessageStore _volatileInboundStore;
	private static IMessageStore _outboundStore;
	private static ISimpleQueue _outboundQueue;
	private static ISimpleQueue _retryQueue;
	private static ISimpleQueue _posQueue;
	private static ISimpleQueue _posRetryQueue;

	private PersistenceManager() {
	}

	/**
	 * The null check runs under the class lock, so concurrent first calls build the group once.
	 * The factory is assigned last: if any step throws, it stays null and the next call retries
	 * the whole build.
	 */
	private static synchronized void initDefault() throws PersistenceException {
		if (_defaultFactory != null) {
			return;
		}
		try {
			ITSFactory f = TransientStoreFactory.create(new Properties(), 2);
			// The endpoint is named after the configured default store group, which is
			// DispatcherStore unless dispatch.cnf sets another.
			IEndPoint ep = f.createEndpoint(Configurator.getDefaultStoreDBGroup());
			_inboundConsumer = ep.createConsumer("Inbound", CLIENT_ACK);
			_inboundStore = _inboundConsumer.createMessageStore("DefaultInbound", CLIENT_ACK);
			_volatileInboundStore = _inboundConsumer.createMessageStore("DefaultVolatileInbound", CLIENT_ACK);
			_outboundStore = _inboundConsumer.createMessageStore("DefaultOutbound", CLIENT_ACK);
			_outboundQueue = f.createSimpleQueue("Outbound", 2);
			_retryQueue = f.createSimpleQueue("OutboundRetry", 2);
			_posQueue = f.createSimpleQueue("OutboundPublishOnSuccess", 2);
			_posRetryQueue = f.createSimpleQueue("OutboundPublishOnSuccessRetry", 2);
			_defaultFactory = f;
			JournalLogger.logDebug(26, 98, Configurator.getDefaultStoreDBGroup());
		} catch (TSException tse) {
			JournalLogger.logError(13, 98, tse);
			throw new PersistenceException(tse);
		}
	}

	/**
	 * Follows the same pattern as initDefault. The factory is set only after the consumer exists,
	 * so a failure leaves it null and the next call retries.
	 */
	private static synchronized void initTrigger() throws PersistenceException {
		if (_triggerFactory != null) {
			return;
		}
		try {
			ITSFactory f = TransientStoreFactory.create(new Properties(), 2);
			// The endpoint is named after the trigger store group, which is TriggerStore by
			// default.
			IEndPoint ep = f.createEndpoint(Configurator.getTriggerStoreDBGroup());
			_triggerConsumer = ep.createConsumer("Triggers", CLIENT_ACK);
			_triggerFactory = f;
			JournalLogger.logDebug(26, 98, Configurator.getTriggerStoreDBGroup());
		} catch (TSException tse) {
			JournalLogger.logError(13, 98, tse);
			throw new PersistenceException(tse);
		}
	}

	/** Starts every store. */
	public static void startAll() throws PersistenceException {
		// Both groups are built first, so startAll works even when no getter has been called yet.
		initDefault();
		initTrigger();
		try {
			// If the default factory fails to start, the trigger factory is not started.
			_defaultFactory.startAll();
			_triggerFactory.startAll();
			JournalLogger.logDebug(27, 98);
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/**
	 * Close errors are only logged. The finally clears the field anyway, so the next use rebuilds
	 * the group instead of reusing a closed factory.
	 */
	public static synchronized void shutDown() throws PersistenceException {
		try {
			if (_defaultFactory != null) {
				_defaultFactory.close();
			}
		} catch (TSException tse) {
			JournalLogger.logError(59, 98, tse);
		} finally {
			_defaultFactory = null;
		}
		// The trigger group is closed even when closing the default group failed.
		shutDownTriggerStores();
	}

	public static synchronized void shutDownTriggerStores() {
		try {
			if (_triggerFactory != null) {
				_triggerFactory.close();
			}
		} catch (TSException tse) {
			JournalLogger.logError(59, 98, tse);
		} finally {
			_triggerFactory = null;
		}
	}

	/** The store of a trigger, made when it does not exist. */
	public static IMessageStore getTriggerStore(String triggerName) throws PersistenceException {
		initTrigger();
		try {
			// The existence check and the create run together under the class lock, so two threads
			// asking for the same new trigger do not both create its store.
			synchronized (PersistenceManager.class) {
				if (_triggerConsumer.messageStoreExists(triggerName)) {
					return _triggerConsumer.getMessageStore(triggerName);
				}
				return _triggerConsumer.createMessageStore(triggerName, CLIENT_ACK);
			}
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/** Closes a trigger's store; with delete, its documents go too. */
	public static void closeTriggerStore(IMessageStore store, boolean delete) throws PersistenceException {
		if (store == null) {
			return;
		}
		try {
			// Deletion needs the trigger consumer. Without it, or when delete is false, the store
			// is only stopped.
			if (delete && _triggerConsumer != null) {
				_triggerConsumer.deleteMessageStore(store.getId());
			} else {
				store.stop();
			}
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/**
	 * Each getter from here on builds the default group on first use. It then returns the object
	 * made there, without making another.
	 */
	public static IConsumer getDefaultInboundConsumer() throws PersistenceException {
		initDefault();
		return _inboundConsumer;
	}

	public static IMessageStore getDefaultVolatileInboundConsumer() throws PersistenceException {
		initDefault();
		return _volatileInboundStore;
	}

	public static IMessageStore getDefaultOutboundProducer() throws PersistenceException {
		initDefault();
		return _outboundStore;
	}

	public static ISimpleQueue getDefaultSimpleQueue() throws PersistenceException {
		initDefault();
		return _outboundQueue;
	}

	public static ISimpleQueue getDefaultRetrySimpleQueue() throws PersistenceException {
		initDefault();
		return _retryQueue;
	}

	public static ISimpleQueue getPublishOnSuccessSimpleQueue() throws PersistenceException {
		initDefault();
		return _posQueue;
	}

	public static ISimpleQueue getPublishOnSuccessRetrySimpleQueue() throws PersistenceException {
		initDefault();
		return _posRetryQueue;
	}

	/** Routes documents of the inbound store to the listener. */
	public static void registerInboundListener(IMessageListener listener) throws PersistenceException {
		initDefault();
		try {
			_inboundStore.setListener(listener);
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	public static void persistInboundMessage(String msgId, long seqno, DispatcherMessage msg) throws PersistenceException {
		// Wraps the one document in one-element arrays and uses the batch path.
		persistInboundMessage(new String[] { msgId }, new long[] { seqno }, new DispatcherMessage[] { msg });
	}

	public static void persistInboundMessage(String[] msgId, long[] seqno, DispatcherMessage[] msg) throws PersistenceException {
		initDefault();
		try {
			// The arrays are read as parallel, with index i of each describing one document, and
			// the whole batch goes to the inbound store in one consumer call.
			_inboundConsumer.persist(msgId, seqno, msg, _inboundStore);
		} catch (TSDupeMsgException dme) {
			throw new DupeMsgException(dme);
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/** Keeps the document in each of the trigger stores, as volatile or guaranteed. */
	public static void persistToTriggerStores(String msgId, long seqno, IMessage msg, IMessageStore[] stores,
	                                          boolean isVolatile) throws PersistenceException {
		initTrigger();
		try {
			// The choice of call sets whether the document is kept as volatile or guaranteed.
			// Either way, the one document is written to every given store in a single call.
			if (isVolatile) {
				_triggerConsumer.persistVolatile(msgId, seqno, msg, stores);
			} else {
				_triggerConsumer.persist(msgId, seqno, msg, stores);
			}
		} catch (TSDupeMsgException dme) {
			throw new DupeMsgException(dme);
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/**
	 * Records a document the dispatcher could not deliver (reason 4: failed, 512: retries
	 * exhausted) in the error log, with where it was going.
	 */
	public static void auditLogDocument(DispatcherMessage msg, String destId, int reason) {
		// A null document logs nothing.
		if (msg == null) {
			return;
		}
		// For example, type a:b with id 42, no destination and reason 4 gives the arguments "a:b
		// (42)", "" and "reason 4".
		Object[] args = { msg.getType() + " (" + msg.getMsgID() + ")", destId == null ? "" : destId,
			"reason " + reason };
		JournalLogger.logError(82, 98, args);
	}
}
