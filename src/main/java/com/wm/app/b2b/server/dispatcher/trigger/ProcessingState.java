package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;

/**
 * What a trigger needs while it processes documents: whether delivery and execution are enabled,
 * its document store (guaranteed documents, in the transient store), its volatile store (documents
 * held in memory until processed), and its batch acknowledgement.
 */
public class ProcessingState {

	/** The trigger's store of guaranteed documents (an IMessageStore). */
	public Object messageStore;

	/**
	 * messageStore is filled in by TriggerBuilder.buildMessageStores. It is typed Object, and only
	 * an IMessageStore is started below.
	 */
	private final Trigger _trigger;
	/**
	 * Only setVolatileMessageStore writes this, so it holds either null or a SimpleQueue.
	 */
	private Object _volatileMessageStore;
	/**
	 * These flags are volatile because they are set and read from different threads. Both start
	 * out enabled.
	 */
	private volatile boolean _deliveryEnabled = true;
	private volatile boolean _executeEnabled = true;
	private TriggerBatchACK _batchAck;

	public ProcessingState(Trigger trigger) {
		_trigger = trigger;
	}

	public Trigger getTrigger() {
		return _trigger;
	}

	public boolean isDeliveryEnabled() {
		return _deliveryEnabled;
	}

	public void setDeliveryEnabled(boolean flag) {
		_deliveryEnabled = flag;
	}

	public boolean isExecuteEnabled() {
		return _executeEnabled;
	}

	public void setExecuteEnabled(boolean flag) {
		_executeEnabled = flag;
	}

	public Object getMessageStore() {
		return messageStore;
	}

	public Object getVolatileMessageStore() {
		return _volatileMessageStore;
	}

	public void setVolatileMessageStore(SimpleQueue store) {
		_volatileMessageStore = store;
	}

	public TriggerBatchACK getTriggerBatchACK() {
		return _batchAck;
	}

	public void setTriggerBatchACK(TriggerBatchACK batchAck) {
		_batchAck = batchAck;
	}

	/** Starts the trigger's store once the trigger manager is started. */
	public void startMessageStores(int managerState) throws CommException {
		// Nothing happens until the manager is STARTED. A store that is already started is not
		// started again, and a store failure is rethrown as PersistenceException.
		if (managerState != TriggerManager.STARTED || !(messageStore instanceof IMessageStore)) {
			return;
		}
		IMessageStore store = (IMessageStore) messageStore;
		try {
			if (!store.isStarted()) {
				store.start();
			}
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}
}
