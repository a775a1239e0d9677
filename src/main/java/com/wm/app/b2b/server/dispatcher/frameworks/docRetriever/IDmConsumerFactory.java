/*
 * Declares the factory set on a dispatcher manager through setDmConsumerFactory; given a trigger
 * and its input control, it returns that trigger's consumer.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;

/** Makes the consumer that fills a trigger's store. */
public interface IDmConsumerFactory {

	IDmConsumer create(Trigger trigger, TriggerInputControl tic) throws CommException;
}
