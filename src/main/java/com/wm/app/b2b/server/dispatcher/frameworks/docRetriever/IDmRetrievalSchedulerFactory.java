/*
 * Its product fits IDispatcherManager.setDmRetrievalScheduler, which takes a scheduler rather than
 * this factory.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes a retrieval scheduler. */
public interface IDmRetrievalSchedulerFactory {

	IDmRetrievalScheduler create() throws CommException;
}
