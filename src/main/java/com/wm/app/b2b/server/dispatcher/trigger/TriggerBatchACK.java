/*
 * Gathers broker sequence numbers under the object's lock in an array that doubles when it fills,
 * and once the count reaches ackSize it copies them out, resets the count and acknowledges the
 * copy through the trigger's broker transport outside the lock. Each instance registers itself
 * with TriggerBatchACKManager in its constructor, and that class's acker thread calls flush to
 * send batches that never fill.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import java.util.Arrays;

/**
 * Collects the broker sequence numbers a trigger has processed and acknowledges them to its broker
 * client together, once ackSize have gathered or when the acker flushes.
 */
public class TriggerBatchACK {

	private final String _triggerName;
	private final int _ackSize;
	private long[] _seqs;
	private int _count;

	public TriggerBatchACK(String triggerName, int ackSize) {
		_triggerName = triggerName;
		// An ackSize below 1 becomes 1, so a value of 0 or -5 makes every ack call flush at once.
		_ackSize = ackSize < 1 ? 1 : ackSize;
		_seqs = new long[_ackSize];
		TriggerBatchACKManager.register(this);
	}

	public String getTriggerName() {
		return _triggerName;
	}

	public void ack(long seq) {
		boolean full;
		synchronized (this) {
			if (_count >= _seqs.length) {
				// Reached when another thread adds before a full batch is flushed; doubling, say
				// from 4 to 8 slots, keeps every sequence.
				_seqs = Arrays.copyOf(_seqs, _seqs.length * 2);
			}
			_seqs[_count++] = seq;
			full = _count >= _ackSize;
		}
		// Flushing outside the lock keeps the broker call from blocking threads that are adding
		// sequences.
		if (full) {
			flush();
		}
	}

	/** Acknowledges what has gathered. */
	public void flush() {
		long[] todo;
		synchronized (this) {
			if (_count == 0) {
				return;
			}
			// Copying out and zeroing the count under the lock means each sequence is taken by
			// only one flush, even when the acker and a full batch flush together.
			todo = new long[_count];
			System.arraycopy(_seqs, 0, todo, 0, _count);
			_count = 0;
		}
		try {
			BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(CommsFactory.BROKER_TRANSPORT_FACTORY);
			BrokerBaseTransport bt = (BrokerBaseTransport) btf.getTransport(btf.resolveTriggerName(NSName.create(_triggerName)));
			// With no transport for the trigger, the taken sequences are not acknowledged and are
			// not kept.
			if (bt != null) {
				bt.acknowledge(todo);
			}
		} catch (CommException ce) {
			// The failure is logged with the batch size and trigger name, and the sequences are
			// not put back.
			JournalLogger.logError(56, 98, String.valueOf(todo.length), _triggerName, ce);
		}
	}
}
