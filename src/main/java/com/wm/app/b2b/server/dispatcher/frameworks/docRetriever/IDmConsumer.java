package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

/**
 * Reads documents for one trigger from the transport into the trigger's store, a batch per run.
 */
public interface IDmConsumer extends Runnable {

	/** How many documents the trigger's store holds now. */
	int getMessageStoreSize();

	/**
	 * One call reads one batch. Each further batch needs another call.
	 */
	void run();
}
