/*
 * Builds the session and message consumers one trigger connection uses: it opens a transacted or
 * plain session on the connection alias, then creates the consumers on that session and bundles
 * both into a ConsumerContext.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import javax.jms.MessageConsumer;
import javax.jms.Session;

public class ComplexConsumerContextFactory extends ConsumerContextFactory {
    /**
     * Appended to the trigger name to name each session; trigger "T" with ID "2" gives "T2".
     */
    private String _triggerConnectionID;

    public ComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger, 
            String triggerConnectionID)
    {
        super(connectionAlias, trigger);
        _triggerConnectionID = triggerConnectionID;
    }

    /**
     * Create the context for the consumer.
     * 
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {

        Session session = null;

        // Only the non-transacted branch passes the trigger's acknowledge mode; transacted
        // sessions take just the name.
        if (_connectionAlias.isTransacted()) {
            session = _connectionAlias.createTransactedSession(_trigger.getName()
                    + _triggerConnectionID);
        } else {

            session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID,
                    _trigger.getAcknowledgeMode());
        }
        // Consumers must be created on this same session so their receives share its transaction
        // or acknowledgement.
        MessageConsumer[] messageConsumer = createMessageConsumerList(session);

        return new ConsumerContext(session, messageConsumer);
    }

}
