/*
 * Declares an inbound dispatcher's life cycle. A retrieval scheduler is handed in through
 * setDocRetrievalScheduler, the init, start, stop and shutdown calls move it between states, and
 * isActive reports its state.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;

/** Brings documents in from a transport to the trigger stores. */
public interface IInboundDispatcher {

	void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler);

	void init() throws CommException;

	void start() throws CommException;

	boolean isActive();

	void stop() throws CommException;

	void shutdown() throws CommException;
}
