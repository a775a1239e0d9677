/*
 * Builds the consumer context for one of a trigger's connections. It opens a session on the
 * connection alias, transacted when the alias is, otherwise with the trigger's acknowledge mode,
 * then creates the trigger's message consumers on that session through the inherited
 * createMessageConsumerList.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * The broker JMS provider's consumer contexts for one of a trigger's connections: the sessions are
 * named after the trigger and the connection id, as ComplexConsumerContextFactory does.
 */
public class WmComplexConsumerContextFactory extends WmConsumerContextFactory {

    private String _triggerConnectionID;

    public WmComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger,
            String triggerConnectionID) {
        super(connectionAlias, trigger);
        _triggerConnectionID = triggerConnectionID;
    }

    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {
        Session session;
        if (_connectionAlias.isTransacted()) {
            // The session name is the trigger name followed directly by the connection id, for
            // example trigger t1 and id 2 give t12.
            session = _connectionAlias.createTransactedSession(_trigger.getName() + _triggerConnectionID);
        } else {
            session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID,
                    _trigger.getAcknowledgeMode());
        }
        MessageConsumer[] messageConsumer = createMessageConsumerList(session);
        // The context pairs the session with the consumers made on it, so both are handled
        // together.
        return new ConsumerContext(session, messageConsumer);
    }
}
