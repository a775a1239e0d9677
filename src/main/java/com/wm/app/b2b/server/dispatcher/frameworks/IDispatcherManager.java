/*
 * Declares the registry that one dispatcher code path is assembled from. Callers hand it factories
 * and shared services, then obtain the dispatchers, consumers, tasks, publishers, coder and
 * transports through it. Inbound and trigger output dispatchers come from any number of added
 * factories and are returned as enumerations. The outbound dispatcher, consumer, publishers,
 * retrieval tasks and coder each take a single factory through a set method. Nearly all getters
 * are declared to throw CommException, so callers must handle a failure whenever they ask for a
 * part.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IPersistenceManager;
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

/**
 * A dispatcher manager holds the parts of one code path of the dispatcher (its factories, the
 * dispatchers they make, the transport and the message coder) and the latches that tell its
 * dispatchers a message arrived.
 */
public interface IDispatcherManager {

	void init() throws CommException;

	String getCodePath();

	void addInboundDispatcherFactory(IInboundDispatcherFactory factory);

	/**
	 * Returns an enumeration because several inbound dispatcher factories can be added, unlike the
	 * single outbound dispatcher.
	 */
	Enumeration getInboundDispatchers() throws CommException;

	void setOutboundDispatcherFactory(IOutboundDispatcherFactory factory);

	IOutboundDispatcher getOutboundDispatcher() throws CommException;

	void setDmConsumerFactory(IDmConsumerFactory factory);

	/**
	 * Takes the same trigger and input control as IDmConsumerFactory.create, so each consumer
	 * belongs to one trigger.
	 */
	IDmConsumer getDmConsumer(Trigger trigger, TriggerInputControl tic) throws CommException;

	void setAsyncPublisherFactory(IAsyncPublisherFactory factory);

	IAsyncPublisher getAsyncPublisher() throws CommException;

	void setAsyncPosPublisherFactory(IAsyncPublisherFactory factory);

	/**
	 * Comes from its own factory, set separately from the one behind getAsyncPublisher, so the two
	 * publishers can differ.
	 */
	IAsyncPublisher getAsyncPosPublisher() throws CommException;

	void addTriggerOutputDispatcherFactory(ITriggerOutputDispatcherFactory factory);

	Enumeration getTriggerOutputDispatchers() throws CommException;

	/**
	 * The scheduler is set directly as an object rather than built from a factory, and this getter
	 * throws nothing.
	 */
	IDmRetrievalScheduler getDmRetrievalScheduler();

	void setDmRetrievalScheduler(IDmRetrievalScheduler scheduler);

	void setDmRetrievalTaskFactory(IDmRetrievalTaskFactory factory);

	/**
	 * Takes the same name and input control as IDmRetrievalTaskFactory.create.
	 */
	IDmRetrievalTask createDmRetrievalTask(String name, TriggerInputControl tic) throws CommException;

	void setDispatcherMessageCoderFactory(IDispatcherMessageCoderFactory factory);

	IDispatcherMessageCoder getDispatcherMessageCoder() throws CommException;

	TransportFactory getTransportFactory();

	void setTransportFactory(TransportFactory factory);

	/**
	 * The key is a client id, as in TransportFactory.getTransport, for example an id from
	 * BrokerTransportFactory.resolveTriggerName.
	 */
	BaseTransport getTransport(String key) throws CommException;

	LatchedSemaphore getMessageArrivalLatch(boolean local);

	/**
	 * Even setting the manager is declared to throw CommException, so installing one can fail.
	 */
	void setPersistenceManager(IPersistenceManager manager) throws CommException;

	IPersistenceManager getPersistenceManager() throws CommException;
}
