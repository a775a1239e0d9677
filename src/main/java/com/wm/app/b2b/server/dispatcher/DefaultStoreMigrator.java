/*
 * Moves documents still waiting in the default inbound store into triggers, once. init must supply
 * the store's consumer and a semaphore before performMigration runs; moveMessages then drains the
 * store in batches, hands each document to TriggerManager, posts the semaphore on delivery and
 * acks every document that is handled without an exception. Completion is recorded through
 * Configurator only when no store read fails, so a failed read means the migration runs again on
 * the next call.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.store.IConsumer;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class DefaultStoreMigrator {

	static IConsumer _defaultInboundConsumer;
	static LatchedSemaphore _messageWait;
	private static boolean _moveFailed;

	final static boolean _debug = true;

	/**
	 * If this is never called, moveMessages returns at once with no failure, and performMigration
	 * still records the migration as complete.
	 */
	public static void init(IConsumer consumer, LatchedSemaphore ls) {
		_defaultInboundConsumer = consumer;
		_messageWait = ls;
	}

	public static void performMigration() {
		// The stored status makes the migration run once. It is set only after moveMessages
		// returns without a read failure.
		if (!isMigrationComplete()) {
			// Reset each run so a read failure from an earlier call doesn't block completion now.
			_moveFailed = false;
			moveMessages();
			if (!_moveFailed) {
				deleteStore();
				markMigrationComplete();
			}
		}
	}

	static boolean isMigrationComplete() {
		return Configurator.getDefaultStoreMigrationStatus();
	}

	static void moveMessages() {
		Object msg[];
		TriggerManager triggerManager = TriggerManager.getDefault();

		if (_defaultInboundConsumer == null) {
			return;
		}

		// Reads batches of up to 10 until a read returns null or empty. A TSException stops the
		// migration without marking it complete.
		while(true) {
			msg = null;
			try {
				// A batch holds at most 10 documents; a TSException ends the whole migration, and
				// completion is not recorded.
				msg = _defaultInboundConsumer.getMessages(10);
			} catch (TSException tse) {
				JournalLogger.logError(23, 98, _defaultInboundConsumer.getId(), tse);
				_moveFailed = true;
				return;
			}

			if (msg != null && msg.length > 0) {

				for (int i=0; i<msg.length; i++) {
					// A document that is not a DispatcherMessage throws ClassCastException, is
					// logged, and is skipped without an ack.
					DispatcherMessage message = (DispatcherMessage)msg[i];
					try {

						JournalLogger.logDebugPlus(4, 11, 98,_defaultInboundConsumer.getId());


						System.out.println("MessageRouter---> Thread:"
								+Thread.currentThread().hashCode()+ " name="
								+Thread.currentThread().getName() +" for store="
								+_defaultInboundConsumer.getId()+" received Message =" +  msg[i]);

						Header hdr = message.getHeader("rseqn");
						// A missing rseqn header or a non-numeric value throws, reaches the
						// Throwable handler, and is audit-logged without an ack.
						long seqNo = Long.parseLong(hdr.getValue());

						boolean isVolatile = false;
						// A PTYPE header whose value is "0" marks the document volatile for
						// trigger delivery.
						if (message.getHeader("PTYPE") != null
								&& "0".equals(message.getHeader("PTYPE").getValue())) {
							isVolatile = true;
						}

						if ( triggerManager.deliverToTriggers(message, message.getMsgID(), seqNo, isVolatile)) {

                        if (_debug){
							System.out.println("MessageRouter--->doing semPost----");
                           }
							// Each successful delivery posts the shared semaphore once, signalling
							// the party waiting on it that a message is available.
							_messageWait.semPost();
                        if (_debug){
							System.out.println("MessageRouter---> after semPost");
						        }

						} else {
                        if (_debug){
                          System.out.println("MessageRouter--->Unable to deliver to Triggers, rejecting message="+msg[i]);
                           }
							// A failed delivery is logged as critical unless the type is the
							// dispatcher's error event, which is only debug-logged.
							if (!Dispatcher.ERROR_EVENT.getFullName().equals(message.getType()))
								JournalLogger.logCritical(24, 98, message.getType());
							else
								JournalLogger.logDebugPlus(2, 24, 98, message.getType());
						}
						// Acked whether or not delivery succeeded, so rejected documents leave the
						// store too; any exception above skips this ack.
						_defaultInboundConsumer.ackMessage(message.getMsgID());

					} catch (ClassCastException cce) {
						JournalLogger.logError(23, 98, _defaultInboundConsumer.getId(), cce);
					} catch (InvalidDocumentException ide) {
						JournalLogger.logError(23, 98, _defaultInboundConsumer.getId(), ide);
					} catch (DupeMsgException dme) {
						JournalLogger.logError(30, 98, _defaultInboundConsumer.getId(), dme);
					} catch (PersistenceException pe) {
                               if (_debug) {
							System.out.println("MessageRouter--->Persistence Exception while delivering to Triggers="   +  message);
                               }
						JournalLogger.logError(23, 98, _defaultInboundConsumer.getId(), pe);
						// Documents that fail with persistence or unexpected errors go to the
						// audit log with status 4 and are not acked.
						PersistenceManager.auditLogDocument(message, null, 4);
					} catch (Throwable t) {
                                if (_debug) {
						System.out.println("MessageRouter--->exception "+ t);
						t.printStackTrace();
                                }
						JournalLogger.logError(23, 98, _defaultInboundConsumer.getId(), t);
						PersistenceManager.auditLogDocument(message, null, 4);
					}
				}
			} else
				break;
		}
	}
	
	static void deleteStore() {
	}
	
	static void markMigrationComplete() {
		Configurator.setDefaultStoreMigrationStatus(true);
	}
}
