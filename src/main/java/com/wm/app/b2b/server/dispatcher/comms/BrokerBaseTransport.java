package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInterruptedException;
import COM.activesw.api.client.BrokerNotRunningException;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportInterruptedException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The work of a broker client: publishing and delivering documents as broker events, the
 * subscriptions of a trigger's client, and getting and acknowledging its events.
 */
public abstract class BrokerBaseTransport implements BaseTransport {

	protected BrokerClient _brokerClient;
	protected String clientId;
	protected BrokerTransportFactory btf;
	/**
	 * Volatile: set by a controlling thread and read by the thread in getEvents.
	 */
	private volatile boolean _getEventsSuspended;

	public String getClientID() {
		return clientId;
	}

	public BrokerClient getBrokerClient() {
		return _brokerClient;
	}

	/** Whether the broker could not be reached, as opposed to refusing the request. */
	public static boolean isBrokerUnavailable(BrokerException be) {
		// A not-running exception, or a message containing "disconnected", counts as unavailable;
		// any other broker error counts as a refusal.
		return be instanceof BrokerNotRunningException
			|| (be.getMessage() != null && be.getMessage().indexOf("disconnected") >= 0);
	}

	protected TransportException toTransportException(BrokerException be) {
		// Unavailability becomes EndpointUnavailableException, so callers can tell it from a plain
		// TransportException.
		if (isBrokerUnavailable(be)) {
			return new EndpointUnavailableException(DispatchExceptionBundle.class,
				DispatchExceptionBundle.BROKER_EXCEPTION, "", be.toString());
		}
		return new TransportException(DispatchExceptionBundle.class,
			DispatchExceptionBundle.BROKER_EXCEPTION, "", be.toString());
	}

	/** The broker event type of a document type. */
	protected String getEventTypeName(NSName docType) throws InvalidDocumentException {
		return BrokerEventCoder.getEventDescription(docType).getBrokerEventTypeName().toString();
	}

	/**
	 * Sends the document: delivered to its "destId" header for deliver, reply and the waiting
	 * forms, else published.
	 */
	public boolean publish(DispatcherMessage msg) throws TransportException, InvalidDocumentException {
		return publish(new DispatcherMessage[] { msg });
	}

	public boolean publish(DispatcherMessage[] msgs) throws TransportException, InvalidDocumentException {
		// Without a client nothing is sent and false comes back.
		if (_brokerClient == null) {
			return false;
		}
		try {
			// A broker error stops the loop: documents before the failing one are already sent.
			for (int i = 0; i < msgs.length; i++) {
				BrokerEvent be = BrokerEventCoder.encode(msgs[i]);
				Header dest = msgs[i].getHeader("destId");
				// A missing or empty destId publishes instead of delivering.
				if (dest != null && dest.getValue() != null && dest.getValue().length() > 0) {
					_brokerClient.deliver(dest.getValue(), be);
				} else {
					_brokerClient.publish(be);
				}
			}
			return true;
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	/**
	 * Acknowledges the events up to ackSequenceNo (when above 0) and gets up to max events,
	 * waiting up to waitMsecs; null when there are none or getting events is suspended.
	 */
	public DispatcherMessage[] getEvents(int maxNoOfEvents, long ackSequenceNo, int waitMsecs) throws CommException {
		// While suspended the broker is not asked at all.
		if (_brokerClient == null || _getEventsSuspended) {
			return null;
		}
		BrokerEvent[] events;
		try {
			events = _brokerClient.getEvents(maxNoOfEvents, ackSequenceNo, waitMsecs);
		} catch (BrokerInterruptedException bie) {
			// Caught before BrokerException so a cancelled wait is reported as
			// TransportInterruptedException.
			throw new TransportInterruptedException(bie);
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
		if (events == null || events.length == 0) {
			return null;
		}
		List l = new ArrayList();
		for (int i = 0; i < events.length; i++) {
			try {
				DispatcherMessage dm = BrokerEventCoder.decode(events[i]);
				// The broker event stays with its document, along with the receipt sequence number
				// used to acknowledge it.
				dm.setBrokerEvent(events[i]);
				l.add(dm);
			} catch (InvalidDocumentException ide) {
				// an event of no known document type is acknowledged and dropped
				JournalLogger.logError(38, 98, clientId, ide);
				acknowledge(new long[] { events[i].getReceiptSequenceNumber() });
			}
		}
		// When every event was dropped, the result is an empty array, not null.
		return (DispatcherMessage[]) l.toArray(new DispatcherMessage[l.size()]);
	}

	public void acknowledge(long[] sequenceNos) throws TransportException {
		try {
			_brokerClient.acknowledge(sequenceNos);
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	/** Makes a getEvents call waiting in another thread return. */
	public void interruptGetEvents() {
		try {
			if (_brokerClient != null) {
				// A failure to cancel is only logged at debug level.
				_brokerClient.cancelGetEvents();
			}
		} catch (BrokerException be) {
			JournalLogger.logDebug(88, 98, be.toString());
		}
	}

	public void setGet_events_suspended(boolean suspended) {
		_getEventsSuspended = suspended;
		// Suspending also cancels a wait in progress so it returns now; resuming wakes nothing.
		if (suspended) {
			interruptGetEvents();
		}
	}

	public long getLastPublishSequenceNumber() throws TransportException {
		try {
			return _brokerClient.getLastPublishSequenceNumber();
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	public void createSubscription(NSName eventName, Filter filter) throws TransportException, InvalidDocumentException {
		try {
			String source = filter == null ? null : filter.getSource();
			// A missing filter or source subscribes with an empty string.
			_brokerClient.newSubscription(getEventTypeName(eventName), source == null ? "" : source);
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	/** A null filter cancels every subscription of the client to the document type. */
	public void cancelSubscription(NSName eventName, Filter filter) throws TransportException, InvalidDocumentException {
		try {
			// A filter without a source passes "", which is not the same as a null filter.
			String source = filter == null ? null : (filter.getSource() == null ? "" : filter.getSource());
			_brokerClient.cancelSubscription(getEventTypeName(eventName), source);
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	public void cancelAllSubscriptions() throws TransportException {
		try {
			String[] types = _brokerClient.getSubscriptionEventTypes();
			for (int i = 0; i < types.length; i++) {
				// Passing null cancels every subscription to that event type.
				_brokerClient.cancelSubscription(types[i], null);
			}
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	/** The broker event types the client subscribes to. */
	public String[] getSubscriptionsEventType() throws CommException {
		try {
			return _brokerClient.getSubscriptionEventTypes();
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	public boolean isConnected() {
		return _brokerClient != null && _brokerClient.isConnected();
	}

	public void disconnect() throws TransportException {
		try {
			if (_brokerClient != null) {
				_brokerClient.disconnect();
			}
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}

	/** Removes the client, with its queue and subscriptions, from the broker. */
	public void destroy() throws TransportException {
		try {
			if (_brokerClient != null) {
				_brokerClient.destroy();
			}
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
	}
}
