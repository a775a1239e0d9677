/*
 * Keeps one dispatcher manager per code path in a static registry, and lets each manager hold the
 * factories its helper installs during init. Dispatchers, publishers and the message coder are
 * built lazily from those factories and cached on first request; consumers and retrieval tasks are
 * built anew on each call. The same static table also maps the factories and many of the created
 * objects back to their manager, so getDispatcherManager can find the owner from any of them. New
 * managers come only from create, which rejects a second manager for a code path that is already
 * taken. Getters whose factory was never set throw IllegalStateException with
 * ERROR_INVALID_STATE_TEXT.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IPersistenceManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DispatcherManager implements IDispatcherManager {
	
	/**
	 * Shared by the CommException from a failed registry lookup and by the IllegalStateException
	 * from getters whose factory is missing.
	 */
	public static final String ERROR_INVALID_STATE_TEXT =
		"invalid state.  dispatcher manager not properly initialized";

	/**
	 * Static and shared by all managers: keys are code path strings and managed objects such as
	 * factories, dispatchers, transports and coder IDs, and each value is the manager that owns
	 * the key.
	 */
	private final static Hashtable _registry = new Hashtable();
	/**
	 * Managers in creation order, enumerated by list() and pruned by remove().
	 */
	private final static Vector _list = new Vector();
	
	private String _codePath;
	private IOutboundDispatcherFactory _outboundDispatcherFactory;
	private IOutboundDispatcher _outboundDispatcher;
	private IDmConsumerFactory _consumerFactory;
	private IAsyncPublisherFactory _asyncPublisherFactory;
	private IAsyncPublisher _asyncPublisher;
	private IAsyncPublisherFactory _asyncPosPublisherFactory;
	private IAsyncPublisher _asyncPosPublisher;
	private Vector _triggerOutputDispatcherFactories;
	private Vector _triggerOutputDispatchers;
	private Vector _inboundDispatcherFactories;
	private Vector _inboundDispatchers;
	private IDmRetrievalScheduler _dmRetrievalScheduler;
	private IDmRetrievalTaskFactory _dmRetrievalTaskFactory;
	private IDispatcherMessageCoderFactory _dispatcherMessageCoderFactory;
	private IDispatcherMessageCoder _dispatcherMessageCoder;
	private TransportFactory _transportFactory;
	
	/**
	 * Message-arrival latches; getMessageArrivalLatch returns this one for non-local callers and
	 * _messageAvailableLocal for local ones.
	 */
	private LatchedSemaphore _messageAvailable;
	private LatchedSemaphore _messageAvailableLocal;
	private DispatcherManagerHelper _helper;
	private IPersistenceManager _persistenceManager;
	
	
	/**
	 * init runs before the manager is added to _list or keyed by code path, so if the helper
	 * throws, the code path stays free and no manager is listed for it.
	 */
	public static IDispatcherManager create(String codePath) throws CommException {
		if (_registry.containsKey(codePath)) {
			throw new CommException("code path already initialized.  remove first");
		}
		IDispatcherManager current = new DispatcherManager(codePath);
		current.init();
		_list.add(current);
		_registry.put(codePath, current);
		return current;
	}
	
	/**
	 * The key may be a code path or any object registered through registerObject, since both share
	 * one table; a null key makes Hashtable.get throw NullPointerException.
	 */
	public static IDispatcherManager getDispatcherManager(Object managedObject) throws CommException {
		IDispatcherManager dm = (IDispatcherManager) _registry.get(managedObject);
		if (dm == null) {
			throw  new CommException(ERROR_INVALID_STATE_TEXT);
		}
		return dm;
	}
	
	public static Enumeration list() {
		return _list.elements();
	}
	
	/**
	 * Drops every key that maps to dm, including its code path, so create may be called again for
	 * that path afterwards.
	 */
	public static void remove(IDispatcherManager dm) {
		Enumeration e = _registry.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = _registry.get(key);
			if (value == dm) _registry.remove(key);
		}
		_list.remove(dm);
	}
	
	/**
	 * Null arguments are ignored, so optional objects such as a null scheduler are never
	 * registered; if the same object is registered twice, the later manager wins the lookup.
	 */
	private static void registerObject(IDispatcherManager dm, Object managedObject) {
		if (dm == null || managedObject == null) return;
		if (_registry.containsKey(managedObject)) {
			_registry.remove(managedObject);
		}
		_registry.put(managedObject, dm);
	}
	
	/**
	 * Only the collections and latches are set up here; all factories stay null until init lets
	 * the helper install them.
	 */
	private DispatcherManager(String codePath) throws CommException {
		_triggerOutputDispatcherFactories = new Vector();
		_triggerOutputDispatchers = new Vector();
		_inboundDispatcherFactories = new Vector();
		_inboundDispatchers = new Vector();
		_messageAvailable = new LatchedSemaphore();
		_messageAvailableLocal = new LatchedSemaphore();
		_codePath = codePath;
	}
	
	/**
	 * The helper reads this manager's code path and calls the setters below; create calls this
	 * exactly once per manager.
	 */
	public void init() throws CommException {
		_helper = new DispatcherManagerHelper();
		_helper.init(this);
	}

	public String getCodePath() {
		return _codePath;
	}
	
	/**
	 * Factories accumulate in insertion order, which fixes the order of the dispatchers built in
	 * getInboundDispatchers.
	 */
	public void addInboundDispatcherFactory(IInboundDispatcherFactory factory) {
		if (factory == null) throw new NullPointerException();
		_inboundDispatcherFactories.add(factory);
		registerObject(this, factory);
	}
	
	/**
	 * Dispatchers are built only while the list is empty, one per factory: the DEFAULT path, for
	 * example, adds two factories and so gets two dispatchers. Factories added after the first
	 * successful call are not used.
	 */
	public Enumeration getInboundDispatchers() throws CommException {
		if (_inboundDispatchers.isEmpty()) {
			if (_inboundDispatcherFactories.isEmpty()) {
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			Enumeration e = _inboundDispatcherFactories.elements();
			while (e.hasMoreElements()) {
				IInboundDispatcherFactory f = (IInboundDispatcherFactory) e.nextElement();
				IInboundDispatcher d = f.create();
				registerObject(this, d);
				_inboundDispatchers.add(d);
			}
		}
		return _inboundDispatchers.elements();
	}
	
	/**
	 * Replacing the factory does not reset an outbound dispatcher that was already created.
	 */
	public void setOutboundDispatcherFactory(IOutboundDispatcherFactory factory) {
		if (factory == null) throw new NullPointerException();
		_outboundDispatcherFactory = factory;
		registerObject(this, factory);
	}
	
	/**
	 * Created once from the factory and cached; later calls return the same instance.
	 */
	public IOutboundDispatcher getOutboundDispatcher() throws CommException {
		if (_outboundDispatcher == null) {
			if (_outboundDispatcherFactory == null) {
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			_outboundDispatcher = _outboundDispatcherFactory.create();
			registerObject(this, _outboundDispatcher);
		}
		return _outboundDispatcher;
	}
	
	public void setDmConsumerFactory(IDmConsumerFactory factory) {
		if (factory == null) throw new NullPointerException();
		_consumerFactory = factory;
		registerObject(this, factory);
	}
	
	/**
	 * Unlike the other getters, this makes a new consumer on every call and neither caches nor
	 * registers it.
	 */
	public IDmConsumer getDmConsumer(Trigger trigger, TriggerInputControl tic) throws CommException {
		if (_consumerFactory == null) {
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		return _consumerFactory.create(trigger, tic);
	}
	
	public void setAsyncPublisherFactory(IAsyncPublisherFactory factory) {
		if (factory == null) throw new NullPointerException();
		_asyncPublisherFactory = factory;
		registerObject(this, factory);
	}
	
	/**
	 * Same lazy, cached pattern as getOutboundDispatcher, kept separate from the publisher
	 * returned by getAsyncPosPublisher.
	 */
	public IAsyncPublisher getAsyncPublisher() throws CommException {
		if (_asyncPublisher == null) {
			if (_asyncPublisherFactory == null) {
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			_asyncPublisher = _asyncPublisherFactory.create();
			registerObject(this, _asyncPublisher);
		}
		return _asyncPublisher;
	}
	
	public void setAsyncPosPublisherFactory(IAsyncPublisherFactory factory) {
		if (factory == null) throw new NullPointerException();
		_asyncPosPublisherFactory = factory;
		registerObject(this, factory);
	}
	
	/**
	 * Independent of getAsyncPublisher: it has its own factory and its own cached instance.
	 */
	public IAsyncPublisher getAsyncPosPublisher() throws CommException {
		if (_asyncPosPublisher == null) {
			if (_asyncPosPublisherFactory == null) {
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			_asyncPosPublisher = _asyncPosPublisherFactory.create();
			registerObject(this, _asyncPosPublisher);
		}
		return _asyncPosPublisher;
	}
	
	public void addTriggerOutputDispatcherFactory(ITriggerOutputDispatcherFactory factory) {
		if (factory == null) throw new NullPointerException();
		_triggerOutputDispatcherFactories.add(factory);
		registerObject(this, factory);
	}
	
	/**
	 * Built once per factory, in order; the DEFAULT path with inbound queuing off gives a
	 * persistent dispatcher followed by a volatile one.
	 */
	public Enumeration getTriggerOutputDispatchers() throws CommException {
		if (_triggerOutputDispatchers.isEmpty()) {
			if (_triggerOutputDispatcherFactories.isEmpty()) {
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			Enumeration e = _triggerOutputDispatcherFactories.elements();
			while (e.hasMoreElements()) {
				ITriggerOutputDispatcherFactory f = 
					(ITriggerOutputDispatcherFactory) e.nextElement();
				ITriggerOutputDispatcher d = f.create();
				registerObject(this, d);
				_triggerOutputDispatchers.add(d);
			}
		}
		return _triggerOutputDispatchers.elements();
	}
	
	public IDmRetrievalScheduler getDmRetrievalScheduler() {
		return _dmRetrievalScheduler;
	}
	
	/**
	 * Null is accepted here, unlike the factory setters, because the helper treats a missing
	 * scheduler as the signal to use the polling inbound factory.
	 */
	public void setDmRetrievalScheduler(IDmRetrievalScheduler scheduler) {
		_dmRetrievalScheduler = scheduler;
		if (_dmRetrievalScheduler != null) {
			registerObject(this, scheduler);
		}
	}
	
	public void setDmRetrievalTaskFactory(IDmRetrievalTaskFactory factory) {
		if (factory == null) throw new NullPointerException();
		_dmRetrievalTaskFactory = factory;
		registerObject(this, factory);
	}
	
	/**
	 * Returns a new task on every call; the task is not registered.
	 */
	public IDmRetrievalTask createDmRetrievalTask(String name, TriggerInputControl tic) throws CommException {
		if (_dmRetrievalTaskFactory == null) {
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		return _dmRetrievalTaskFactory.create(name, tic);
	}
	
	public void setDispatcherMessageCoderFactory(IDispatcherMessageCoderFactory factory) {
		if (factory == null) throw new NullPointerException();
		_dispatcherMessageCoderFactory = factory;
		registerObject(this, factory);
		// Creates the coder eagerly so its coder ID is registered straight away; if creation
		// throws, the coder stays null and getDispatcherMessageCoder tries again on the next call.
		try {
			getDispatcherMessageCoder();
		} catch (Exception e) {
			// failures here are ignored; the coder is created again on next access
		}
	}
	
	/**
	 * Both the coder and its coder ID are registered, so the manager can be looked up from the ID
	 * alone.
	 */
	public IDispatcherMessageCoder getDispatcherMessageCoder() throws CommException{
		if (_dispatcherMessageCoder == null) {
			_dispatcherMessageCoder = _dispatcherMessageCoderFactory.create();
			registerObject(this, _dispatcherMessageCoder);
			registerObject(this, _dispatcherMessageCoder.getCoderId());
		}
		return _dispatcherMessageCoder;
	}
	
	public TransportFactory getTransportFactory() {
		if (_transportFactory == null) {
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		return _transportFactory;
	}
	
	public void setTransportFactory(TransportFactory factory) {
		if (factory == null) throw new NullPointerException();
		_transportFactory = factory;
		registerObject(this, _transportFactory);
	}
	
	/**
	 * Every transport returned is registered to this manager; whether repeated keys give the same
	 * object depends on the transport factory.
	 */
	public BaseTransport getTransport(String key) throws CommException {
		if (key == null) throw new NullPointerException();
		if (_transportFactory == null) {
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		BaseTransport sender = _transportFactory.getTransport(key);
		registerObject(this, sender);
		return sender;
	}
	
	public LatchedSemaphore getMessageArrivalLatch(boolean local) {
		if (local) return _messageAvailableLocal;
		return _messageAvailable;
	}

	/**
	 * Stored without a null check or registration, unlike the factory setters.
	 */
	public void setPersistenceManager(IPersistenceManager manager) throws CommException{
		_persistenceManager = manager;
	}
	
	public IPersistenceManager getPersistenceManager() throws CommException{
		return _persistenceManager;
	}

}
