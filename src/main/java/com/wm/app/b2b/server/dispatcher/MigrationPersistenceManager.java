package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.util.JournalLogger;

/**
 * Moves documents of the default inbound store into the trigger stores when the dispatcher
 * changes to exactly-once processing. The migrating state (Configurator) records how far it got:
 * 1 copying to the migration store, 2 copying to the trigger queues, 3 done.
 */
public final class MigrationPersistenceManager {

	private MigrationPersistenceManager() {
	}

	/** Before the dispatcher starts: marks the inbound documents for copying when exactly-once is on. */
	public static void migrate() throws PersistenceException {
		// Runs only from state 0; once the state is 1 or higher, startup leaves the copying to
		// copyToQueues.
		if (!Configurator.isExactlyOnceSupported() || Configurator.getMigratingState() != 0) {
			return;
		}
		JournalLogger.logInfo(98, 98);
		Configurator.setMigratingState(1);
		JournalLogger.logInfo(99, 98);
	}

	/** Hands the documents of the default inbound store to the triggers, then marks migration done. */
	public static void copyToQueues() throws PersistenceException {
		int state = Configurator.getMigratingState();
		// State 2 is accepted, so a copy stopped part way resumes after a restart; state 3 means
		// done.
		if (state != 1 && state != 2) {
			return;
		}
		Configurator.setMigratingState(2);
		JournalLogger.logInfo(100, 98);
		IConsumer consumer = PersistenceManager.getDefaultInboundConsumer();
		try {
			IMessageStore store = consumer.getMessageStore("DefaultInbound");
			Object[] msgs;
			// Documents are taken one at a time and acked after delivery. A document delivered but
			// not yet acked when copying stops is delivered again on resume.
			while ((msgs = store.getMessages(1)) != null && msgs.length > 0) {
				DispatcherMessage dm = (DispatcherMessage) msgs[0];
				com.wm.app.b2b.server.dispatcher.trigger.TriggerManager tm =
					com.wm.app.b2b.server.dispatcher.trigger.TriggerManager.getDefault();
				if (tm != null) {
					// The delivery result is not checked, so a document no trigger takes is still
					// acked and removed.
					tm.deliverToTriggers(dm, dm.getMsgID(), 0L);
				}
				store.ackMessage(dm.getMsgID());
			}
		} catch (TSException tse) {
			throw new PersistenceException(tse);
		} catch (PersistenceException pe) {
			throw pe;
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
		JournalLogger.logInfo(101, 98);
		JournalLogger.logInfo(97, 98);
		// State 3 is set only once the store is empty; an exception leaves state 2.
		Configurator.setMigratingState(3);
	}
}
