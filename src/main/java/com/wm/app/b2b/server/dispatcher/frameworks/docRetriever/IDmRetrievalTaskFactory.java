package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;

/** Makes the retrieval task of a trigger's input control. */
public interface IDmRetrievalTaskFactory {

	/**
	 * The task is made under the given name for the input control tic.
	 */
	IDmRetrievalTask create(String name, TriggerInputControl tic) throws CommException;
}
