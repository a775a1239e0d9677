package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * The steps of a trigger task on one document: preProcess decides whether it is processed at all
 * (false for a duplicate), process runs the trigger on it, and postProcess acknowledges it (or
 * hands it back to be delivered again).
 */
public interface TriggerTaskHelper {

	/**
	 * Returns false when the document should not be processed at all.
	 */
	boolean preProcess(DispatcherMessage msg) throws CommException;

	boolean process(DispatcherMessage msg) throws CommException;

	/**
	 * acknowledge decides between acknowledging the document and handing it back.
	 */
	void postProcess(DispatcherMessage msg, boolean processOk, boolean acknowledge) throws CommException;
}
