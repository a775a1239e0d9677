/*
 * Gives subclasses a shared path for publishing to the broker and for wrapping store errors. init
 * looks up the broker transport factory. publish checks the connection, flattens
 * publish-on-success batches into their inner documents, and sends everything in one call on the
 * default transport. The subclass supplies the outbound store through the abstract hooks, whose
 * TSExceptions are rethrown as PersistenceException. init must run before publishing: with no
 * factory, the single-document publish returns false and the batch publish throws.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.TSException;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes documents to the broker through the default transport, and keeps those it cannot send
 * now in an outbound store (the subclass's), which a reader drains. The latches tell the reader the
 * store is not empty, and tell waiters it was drained.
 */
public abstract class OutboundBrokerDocHandler implements IAsyncPublisher {

	protected BrokerSensor _brokerSensor;
	protected Object _msgStore;
	protected BrokerTransportFactory _btf;
	/**
	 * Only waitForDrained below uses a latch; this class never posts either latch itself.
	 */
	protected LatchedSemaphore _tsNotEmptyLatch = new LatchedSemaphore();
	protected LatchedSemaphore _tsEmptyLatch = new LatchedSemaphore();

	protected OutboundBrokerDocHandler(BrokerSensor brokerSensor, Object msgStore) {
		_brokerSensor = brokerSensor;
		_msgStore = msgStore;
	}

	public void init() throws CommException {
		_btf = (BrokerTransportFactory) CommsFactory.getFactory(CommsFactory.BROKER_TRANSPORT_FACTORY);
	}

	public void start() throws CommException {
	}

	public void stop() throws CommException {
	}

	public void shutdown() {
	}

	public abstract boolean storeIsEmpty() throws TSException;

	public abstract int getMessageCount();

	protected abstract Object[] getMessages(int num) throws TSException;

	protected abstract void nackMessage(String[] ids) throws TSException;

	protected abstract void ackMessage(String[] ids) throws TSException;

	protected abstract void persist(String msgId, long seqId, Object msg) throws TSException;

	/** Sends now; false when the broker is not connected. */
	public boolean publish(DispatcherMessage msg) throws CommException {
		// A missing factory or a disconnected broker gives false here, before reaching the batch
		// path, which throws when there is no default transport.
		if (_btf == null || !_btf.isConnected()) {
			return false;
		}
		return publish(new DispatcherMessage[] { msg });
	}

	/** Sends through the default transport; the documents of a publish-on-success batch go singly. */
	protected boolean publish(DispatcherMessage[] msgs) throws CommException {
		BrokerTransport bt = _btf == null ? null : _btf.getDefaultTransport();
		if (bt == null) {
			// The exception names the type of the first document, or an empty type when the batch
			// is empty.
			throw new EndpointUnavailableException(DispatchExceptionBundle.class,
				DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msgs.length > 0 ? msgs[0].getType() : "");
		}
		List l = new ArrayList();
		for (int i = 0; i < msgs.length; i++) {
			// A publish-on-success wrapper is replaced by its inner documents in order, so [A,
			// POS(B, C), D] goes out as [A, B, C, D]; other documents pass unchanged.
			if (msgs[i] instanceof PublishOnSuccessDispatcherMessage) {
				DispatcherMessage[] inner = ((PublishOnSuccessDispatcherMessage) msgs[i]).getMessages();
				for (int j = 0; j < inner.length; j++) {
					l.add(inner[j]);
				}
			} else {
				l.add(msgs[i]);
			}
		}
		// The result is whatever the transport reports for the whole flattened batch in one call.
		return bt.publish((DispatcherMessage[]) l.toArray(new DispatcherMessage[l.size()]));
	}

	public void persistOutboundMessage(String msgId, long seqno, DispatcherMessage msg) throws CommException {
		try {
			// The subclass's store error is rethrown as PersistenceException, so callers never see
			// a TSException.
			persist(msgId, seqno, msg);
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	public boolean storeIsDrained() throws CommException {
		try {
			return storeIsEmpty();
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}

	/** Waits until the outbound store is drained. */
	public void waitForDrained() throws InterruptedException {
		// Blocks on the empty latch until it is posted; an interrupt ends the wait with
		// InterruptedException.
		_tsEmptyLatch.semWait();
	}

	protected void auditLogDocument(DispatcherMessage msg, int reason) {
		PersistenceManager.auditLogDocument(msg, null, reason);
	}

	/**
	 * Each document is logged with reason 4; a null array logs nothing.
	 */
	protected void auditLogDocument(DispatcherMessage[] msgs) {
		for (int i = 0; msgs != null && i < msgs.length; i++) {
			auditLogDocument(msgs[i], 4);
		}
	}
}
