/*
 * Gives the retrieval framework a new Timer on every create call; the caller must call start,
 * because constructing a Timer does not launch its daemon thread.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalSchedulerFactory;

public class TimerFactory implements IDmRetrievalSchedulerFactory {

	public IDmRetrievalScheduler create() throws CommException {
		return new Timer();
	}

}
