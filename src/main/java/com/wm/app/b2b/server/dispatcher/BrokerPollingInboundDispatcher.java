/*
 * Runs one daemon thread that polls the broker clients of every non-suspended trigger input
 * control and hands ready triggers to the shared inbound thread pool. On each pass the loop waits
 * for the broker connection and rebuilds the poll list every CHECK_INTERVAL. It then polls for up
 * to 10 seconds. For each ready poll it asks the trigger for a consumer, suspends that poll while
 * the consumer runs, and primes the client for its next read. start and stop share the
 * _keepRunning flag with the loop. stop also unregisters the strategies that the constructor
 * registered.
 */
package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerClientPoll;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Enumeration;

public class BrokerPollingInboundDispatcher implements IInboundDispatcher {
	private final static boolean _debug = false;
	/**
	 * Milliseconds, so the poll list is rebuilt at most every 30000 ms; public and mutable, and
	 * read on each refresh.
	 */
	public static long CHECK_INTERVAL = 30 * 1000; // interval for refreshing the list of polled broker clients
	private final ControlledInboundSvcThreadPool _inboundThreadPool = ControlledInboundSvcThreadPool.getInstance();
	private BrokerTransportFactory _btf;
	private InboundBrokerDocStrategy _ibdStrategy;

	private IDispatcherManager _dm;

	private Thread _runnerThread;
	private static BrokerPollingInboundDispatcher _inboundBrokerDocDispatcher;
	private boolean _keepRunning;

	private static final String NAME = "Broker Polling Inbound Dispatcher";

	// IInboundDispatcher methods
	public void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler) {
		// Retrieval is driven by the polling thread, so no scheduler is accepted.
		throw new UnsupportedOperationException();
	}

	// Need to be overridden but do nothing for the moment.
	public void init() {
	}

	// Need to be overridden but do nothing for the moment.
	public void shutdown() {
	}

	// We use the same InboundDispatcher for all Inbound Documents of Broker are created using this Singleton class.
	private BrokerPollingInboundDispatcher(IDispatcherManager dm)
		throws CommException {

		super();

		_dm = dm;
		// The manager must supply a BrokerTransportFactory, or this cast throws
		// ClassCastException.
		_btf = (BrokerTransportFactory) _dm.getTransportFactory();
		_ibdStrategy = InboundBrokerDocStrategy.getInstance();

		ServerController controller = ServerController.getInstance();
		try {
			// The thread pool strategy is registered only when a broker is configured. A
			// ControlException is only logged, and construction carries on.
			controller.register(InboundBrokerDocStrategy.getInstance());
			if (Configurator.isBrokerConfigured()) {
				InboundThreadPoolStrategy itpms = InboundThreadPoolStrategy.getInstance();		
				itpms.register(ControlledInboundSvcThreadPool.getInstance());
				controller.register(itpms);
			}
		} catch (ControlException ce) {
			JournalLogger.logDebug(63,
							98,
							NAME,
							ce.toString());
		}
	}
	
	/**
	 * Built lazily; later calls return the first instance and ignore their dm argument.
	 */
	public static BrokerPollingInboundDispatcher getDefault(IDispatcherManager dm)
		throws CommException {

		if (_inboundBrokerDocDispatcher == null) {
			_inboundBrokerDocDispatcher = new BrokerPollingInboundDispatcher(dm);
		}

		return _inboundBrokerDocDispatcher;
	}

	/**
	 * The daemon flag keeps the polling thread from holding the JVM open.
	 */
	public synchronized void start() throws CommException {
		_keepRunning = true;
		Runnable runLoop = new PollingDaemon();
		_runnerThread = new Thread(runLoop);
		_runnerThread.setName("Trigger Input Control Poller Daemon");
		_runnerThread.setDaemon(true);
		_runnerThread.start();
	}

	public synchronized boolean isActive() {
		return _keepRunning;
	}

	/**
	 * Clearing the flag ends the loop at its next check, and the interrupt wakes it from a sleep
	 * or wait. Any failure during unregistering is swallowed.
	 */
	public synchronized void stop() {
		try {
			_keepRunning = false;

			if (_runnerThread != null) {
				_runnerThread.interrupt();
			}

			ServerController controller = ServerController.getInstance();
			controller.unregister(InboundBrokerDocStrategy.getInstance());
			controller.unregister(InboundThreadPoolStrategy.getInstance());
		} catch (Throwable thr) {
		}
	}

	class PollingDaemon implements Runnable {
		public void run() {
			try {
				BrokerSensor brokerSensor = _btf.getBrokerSensor();
				int listSize = 5;
				BrokerClientPoll[] pollArray = null;

				long currentTime = System.currentTimeMillis();
				long nextPollTime = currentTime + CHECK_INTERVAL;

				try {
					// If this first build fails, the error is logged and pollArray stays null, so
					// the loop sleeps until the next interval refresh.
					pollArray = refreshConsumerList(listSize);
				} catch (Throwable e) {
					Server.logError(e);
				}

				while (_keepRunning) {
					try {
						// wait until the broker connection is available.
						brokerSensor.waitIfNotConnected();

						currentTime = System.currentTimeMillis();

						if (currentTime >= nextPollTime) {
							// The previous list length is passed only as the initial capacity of
							// the new list.
							pollArray = refreshConsumerList(pollArray != null ? pollArray.length : listSize);

							nextPollTime = currentTime + CHECK_INTERVAL;
						}

						// Null means no active trigger has a usable client; the loop sleeps 2 s
						// and retries.
						if (pollArray == null) {
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
							}

							continue;
						}

						listSize = pollArray.length;
						// Timer should be a property.
						BrokerClientPoll[] ret = null;

						try {
							ret = ControlledBrokerTransport.poll(pollArray, 10 * 1000);
						} catch (EndpointUnavailableException be) {
							// When the broker is unavailable, the loop sleeps for the sensor's
							// interval and continues, because ret stays null.
							if (_keepRunning) {
								try {
									Thread.sleep(brokerSensor.getBrokerPollingInterval());
								} catch (InterruptedException ie) {
								}
							}
						} catch (TransportException te) {
							// A transport failure rebuilds the list at once instead of waiting for
							// CHECK_INTERVAL.
							pollArray = refreshConsumerList(listSize);

							continue;
						} catch (Exception e) {
							Server.logError(e);
						}
						if (ret == null || ret.length == 0)
							continue;					

						for (int i = 0; i < ret.length; i++) {
							// The poll's data is the TriggerInputControl attached in
							// refreshConsumerList.
							TriggerInputControl tic = (TriggerInputControl) ret[i].getData();

							try {
								IDmConsumer consumer = tic.prepareToExecute();

								// A non-null consumer means the trigger will run; the poll is
								// suspended until it finishes. In every case the client is then
								// primed with getMax reads, and a value of 0 or less primes one
								// read: a max of 10 primes 10, and a max of -1 primes 1.
								if (consumer != null) {
									// suspend the current broker input transport from subsequent reads until current trigger is complete.
									ret[i].setSuspend(true);

									// execute the trigger/consumer in worker thread.
									_inboundThreadPool.runTarget(consumer);
								}

								// prime the respective broker client for next read.
								int currentToRead = tic.getMax();

								// treat -1 as priming with 1 read only.
								ret[i].getBrokerClient().prime(currentToRead > 0 ? currentToRead : 1);
							} catch (BrokerException be) {
								// Only broker-unavailable errors cause a back-off; other
								// BrokerExceptions go on to the next poll.
								if (BrokerTransport.isBrokerUnavailable(be)) {
									if (_keepRunning) {
										// suspend current thread for sometime upon getting unavailable exception.
										try {
											Thread.sleep(brokerSensor.getBrokerPollingInterval());
										} catch (InterruptedException ie) {
										}
									}
								}
							} catch (Throwable t) {
								JournalLogger.logDebug(62,
												98,
												null, t.toString());
							}
						}
					} catch (Throwable thr) {
						// Any other failure in a pass is logged, and the loop backs off 15 s.
						Server.logError(thr);

						try {
							Thread.sleep(15000);
						} catch (Exception e) {
						}
					}
				}
			} catch (Throwable thr) {
				Server.logError(thr);
			}
		}

		protected BrokerClientPoll[] refreshConsumerList(int listSize) {
			ArrayList activeList = new ArrayList(listSize);

			try {
				for (Enumeration e = _ibdStrategy.list(); e.hasMoreElements();) {
					TriggerInputControl tic = (TriggerInputControl) e.nextElement();

					// Suspended triggers are left out, so their clients are not polled until a
					// later refresh.
					if (!tic.isSuspended()) {
						ControlledBrokerTransport transport = (ControlledBrokerTransport) _btf.getTransport(tic.getClientId());

						if (transport != null && transport.getBrokerClient() != null) {
							BrokerClientPoll poll = transport.getBrokerClientPoll();

							if (poll == null) {
								try {
									// Created once per transport and cached on it, with the
									// trigger as data; if creation fails, the trigger is skipped
									// this cycle.
									poll = new BrokerClientPoll(transport.getBrokerClient(), 1, tic);
									transport.setBrokerClientPoll(poll);
								} catch (BrokerException be) {
								}
							}

							if (poll != null) {
								try {
									// Rebinds the cached poll to the transport's current client. A
									// failure is logged, and the existing poll is kept.
									poll.setBrokerClient(transport.getBrokerClient());
								} catch (Exception ex) {
									// log the failure and keep polling with the existing client poll.
									JournalLogger.logDebug(62,
													98,
													NAME, ex.toString());
								}

								// always toggle suspend flag to complete the cycle
								transport.resume();
								activeList.add(poll);
							}
						}
					}
				}
			} catch (ControlException ce) {
			}

			BrokerClientPoll[] array = null;

			// An empty list returns null, which the loop treats as nothing to poll.
			if (!activeList.isEmpty()) {
				array = new BrokerClientPoll[activeList.size()];
				activeList.toArray(array);
			}

			return array;
		}
	}
}
