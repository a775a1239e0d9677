/*
 * Configures a new dispatcher manager according to its code path. DEFAULT and EXACTLY_ONCE each
 * install a message coder factory, a retrieval scheduler, the broker transport factory, and their
 * sets of dispatcher, publisher and consumer factories, while any other code path leaves the
 * manager with nothing installed. Each class name can be overridden through a server configuration
 * property, which getFactory resolves by reflection, falling back to the built-in name if the
 * configured class fails to load. Any failure during init is logged and rethrown as a
 * CommException.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.BrokerPollingInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DefaultInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.InboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.ExactlyOnceTriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.PersistentTriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.VolatileTriggerOutputDispatcherFactory;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

public final class DispatcherManagerHelper {

	/**
	 * Only turns on console tracing; it has no effect on how the manager is configured.
	 */
	private boolean _debug = false;
	public final static String CODE_PATH_DEFAULT_NAME = "DEFAULT";
	public final static String CODE_PATH_EXACTLY_ONCE_NAME = "EXACTLY_ONCE";
	/**
	 * Set at the start of init; the package-private setters below use it, so they work only after
	 * init has begun.
	 */
	IDispatcherManager _dm;
	
	protected DispatcherManagerHelper() {
		
	}
	
	public void init(IDispatcherManager dm) throws CommException {
		// configure the dispatcher manager's factories according to its code path
		try {
			_dm = dm;
			String codePath = _dm.getCodePath();
			if (codePath.equals(CODE_PATH_DEFAULT_NAME)) {
				// this is the existing, default code path
				setDispatcherMessageCoderFactory(
					"com.wm.app.b2b.server.dispatcher.BrokerEventCoder");
				setDmRetrievalScheduler(
					"com.wm.app.b2b.server.dispatcher.trigger.control.Timer");
				_dm.setTransportFactory(CommsFactory.getFactory("BROKERTRANSPORTFACTORY"));
				// The scheduler chooses the inbound path: if the Timer class could not be loaded,
				// getFactory returned null and the polling inbound factory is used instead.
				if (_dm.getDmRetrievalScheduler() == null) {
					_dm.addInboundDispatcherFactory(
						new BrokerPollingInboundDispatcherFactory());	
				} else {
					_dm.addInboundDispatcherFactory(
						new InboundDispatcherFactory());
				}
				_dm.addInboundDispatcherFactory(
					new DefaultInboundDispatcherFactory());
				setOutboundDispatcherFactory(
					"com.wm.app.b2b.server.dispatcher.DefaultOutboundDispatcherFactory");
				setDmRetrievalTaskFactory(
					"com.wm.app.b2b.server.dispatcher.trigger.control.TimerTaskFactory");
				setAsyncPublisherFactory(
					"com.wm.app.b2b.server.dispatcher.OutboundSimpleQueueDocReaderFactory");
				setAsyncPosPublisherFactory(
					"com.wm.app.b2b.server.dispatcher.OutboundPosSimpleQueueDocReaderFactory");
				
				_dm.addTriggerOutputDispatcherFactory(
					new PersistentTriggerOutputDispatcherFactory());
				// With inbound queuing on, only the persistent output dispatcher is used, with the
				// default consumer; with it off, a volatile output dispatcher is added after the
				// persistent one and the volatile consumer factory is used.
				if (Configurator.isInboundQueuingOn()) {
					setDmConsumerFactory(
						"com.wm.app.b2b.server.dispatcher.DefaultConsumerFactory");
				} else {
					_dm.addTriggerOutputDispatcherFactory(
						new VolatileTriggerOutputDispatcherFactory());
					setDmConsumerFactory(
						"com.wm.app.b2b.server.dispatcher.VolatileConsumerFactory");
				}
			} else if (codePath.equals(CODE_PATH_EXACTLY_ONCE_NAME)) {
				// this is the code path for exactly once
				setDispatcherMessageCoderFactory(
					"com.wm.app.b2b.server.dispatcher.BrokerEventCoder"); //this is the same
				setDmRetrievalScheduler(
					"com.wm.app.b2b.server.dispatcher.trigger.control.Timer");
				_dm.setTransportFactory(CommsFactory.getFactory("BROKERTRANSPORTFACTORY")); // this is the same
				if (_debug) System.out.println("DispatcherManagerHelper----> the retrievalScheduler==" + _dm.getDmRetrievalScheduler());
				// Same scheduler test as the DEFAULT path, so a failed Timer load falls back to
				// broker polling here too.
				if (_dm.getDmRetrievalScheduler() == null) {
					_dm.addInboundDispatcherFactory(new BrokerPollingInboundDispatcherFactory());	
				} else {
					_dm.addInboundDispatcherFactory(new InboundDispatcherFactory()); // this is the same
				}
				_dm.addInboundDispatcherFactory(new DefaultInboundDispatcherFactory());  // this is the same
				setOutboundDispatcherFactory(
					"com.wm.app.b2b.server.dispatcher.DefaultOutboundDispatcherFactory"  // this is the same
					); 
				setDmRetrievalTaskFactory(
					"com.wm.app.b2b.server.dispatcher.trigger.control.TimerTaskFactory"); // this is the same
				setAsyncPublisherFactory(
					"com.wm.app.b2b.server.dispatcher.OutboundSimpleQueueDocReaderFactory"); //this is the same
				setAsyncPosPublisherFactory(
					"com.wm.app.b2b.server.dispatcher.OutboundPosSimpleQueueDocReaderFactory");  //this is the same
				_dm.addTriggerOutputDispatcherFactory(
					new PersistentTriggerOutputDispatcherFactory()); // this is the same
				// Exactly-once always adds this dispatcher after the persistent one, without
				// checking the inbound queuing setting.
				_dm.addTriggerOutputDispatcherFactory(
					new ExactlyOnceTriggerOutputDispatcherFactory()
				);
				setDmConsumerFactory(
					"com.wm.app.b2b.server.dispatcher.ExactlyOnceConsumerFactory");
			}

			} catch (Exception e) {
			// log the error and hand it to the caller, so no half-configured manager is used
			if (_debug) e.printStackTrace();
			Server.logError(e); 
			throw new CommException(e);
		}
		if (_debug) System.out.println("codepath: " + _dm.getCodePath() + " initialized");
	}
	
	/**
	 * Resolves the class to instantiate from configPropertyName, with className as the built-in
	 * choice; an empty or null result returns null. If the configured class fails, the built-in
	 * one is tried; for example, a configured class X that fails to load falls back to className.
	 * If both fail, the errors are only logged and null is returned.
	 */
	Object getFactory(String className, String configPropertyName) {
		String fname = Config.getProperty(className, configPropertyName);
		if (fname == null || fname.equals("")) return null;
		// A configured class that differs from the built-in one is written to the journal log,
		// naming the substitute, the built-in class and the property.
		if (!fname.equals(className)) {
			if (_debug) System.out.println("loading " + fname + " instead of " + className);
			JournalLogger.logInfo(
				93,
				98,
				new Object[] {fname, className, configPropertyName});
		} else {
			if (_debug) System.out.println("loading " + fname);
		}
		Object ret = null;
		Class c;
		try {
			c = Class.forName(fname);
			// Class.newInstance needs an accessible no-argument constructor; any failure here,
			// including that one, falls into the catch below.
			ret = c.newInstance();
		} catch (Exception ex) {
			AuditLogManager.errorLog(ex);
			// Retrying is skipped when the configured name is the built-in name, since that class
			// has already failed once.
			if (!className.equals(fname)) {
				try {
					c = Class.forName(className);
					ret = c.newInstance();
				} catch (Exception e) {
					AuditLogManager.errorLog(e);
				}
			}
		}
		if (_debug && ret != null) System.out.println("successfully loaded " + ret.getClass().getName());
		if (_debug && ret == null) System.out.println("unsuccessfully loaded " + fname);
		return ret;
	}
	
	/**
	 * A null factory makes the manager's setter throw NullPointerException, which init's catch
	 * block hands to its caller as a CommException.
	 */
	void setDispatcherMessageCoderFactory(String factoryName) {
		// A null factory makes the manager's setter throw NullPointerException, and a class of the
		// wrong type throws ClassCastException at the cast; init turns either one into a
		// CommException.
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.dispatcherMessageCoderFactory");
		_dm.setDispatcherMessageCoderFactory(
			(IDispatcherMessageCoderFactory) factory);
	}
	
	void setDmRetrievalScheduler(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.dmRetrievalScheduler");
		// A null scheduler is accepted by the manager, so a failed load does not stop init and
		// only switches the inbound factory choice.
		_dm.setDmRetrievalScheduler(
			(IDmRetrievalScheduler) factory);
	}		

	void setOutboundDispatcherFactory(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.outboundDispatcherFactory");
		// As with the other factory setters, a failed load leads to a NullPointerException in the
		// manager, which aborts init.
		_dm.setOutboundDispatcherFactory(
			(IOutboundDispatcherFactory) factory);
	}
	
	void setDmRetrievalTaskFactory(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.dmRetrievalTaskFactory");
		_dm.setDmRetrievalTaskFactory(
			(IDmRetrievalTaskFactory) factory);
	}
	
	void setAsyncPublisherFactory(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.asyncPublisherFactory");
		_dm.setAsyncPublisherFactory(
			(IAsyncPublisherFactory) factory);
	}
	
	void setAsyncPosPublisherFactory(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.asyncPosPublisherFactory");
		_dm.setAsyncPosPublisherFactory(
			(IAsyncPublisherFactory) factory);
	}
	
	void setDmConsumerFactory(String factoryName) {
		Object factory = getFactory(
			factoryName, "watt.server.dispatcher.dmConsumerFactory");
		// Called last in both code paths, so a failure here leaves every earlier factory already
		// installed and registered.
		_dm.setDmConsumerFactory(
			(IDmConsumerFactory) factory);
	}

}
