package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

/** Runs retrieval tasks at their execution times. */
public interface IDmRetrievalScheduler {

	void start();

	void cancel();

	/**
	 * The task runs at its own execution time, not when it is scheduled.
	 */
	void schedule(IDmRetrievalTask task);
}
