package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Creates ConsumerContexts.
 */
public class ConsumerContextFactory {

    /**
     * The connection used by the sessions to get a destination.
     */
    protected ConnectionAlias _connectionAlias;

    /**
     * The trigger being used by the created context.
     */
    protected JMSTrigger _trigger;

    /**
     * List of destinations a ConsumerContext listens to.
     */
    protected ArrayList<JMSDestinationFilterPair> _destinations;

    /**
     * Constructs a ConsumerContextFactory.
     * 
     * @param connectionAlias
     *            the JMS connection used by the created ConsumerContexts.
     * @param jmsTrigger
     *            the trigger being used to construct the context.
     */
    ConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger jmsTrigger) {
        _connectionAlias = connectionAlias;
        _trigger = jmsTrigger;
        // The destination list is captured once. Each context's consumer array follows its order
        // and size.
        _destinations = _trigger.getDestinationFilterPairs();

    }

    /**
     * Returns the number of configured destinations for this Consumer's JMS Trigger.
     * 
     * @return the number of destinations.
     */
    public int getDestinationCount() {
        return _destinations.size();
    }

    /**
     * Creates a ConsumerContext that is capable of receiving messages.
     * @return the new ConsumerContext.
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {

        Session session;
        // A transacted alias ignores the trigger's acknowledge mode.
        if (_connectionAlias.isTransacted())
            session = _connectionAlias.createTransactedSession(_trigger.getName());
        else
            session = _connectionAlias.createSession(_trigger.getName(), _trigger.getAcknowledgeMode());

        MessageConsumer[] messageConsumer = createMessageConsumerList(session);
        return new ConsumerContext(session, messageConsumer);
    }

    /**
     * Returns the new MessageConsumers for the session.
     * @param session 
     * @return 
     */
    protected MessageConsumer[] createMessageConsumerList(Session session) throws JMSSubsystemException, ResourceUnavailableException {
        MessageConsumer[] messageConsumer = new MessageConsumer[_destinations.size()];
        boolean created = false;
        try {
            // The first failure ends the loop and closes the session, which also closes the
            // consumers already created on it.
            for (int j = 0; j < _destinations.size(); j++) {
                JMSDestinationFilterPair destinationFilterPair = _destinations.get(j);
                messageConsumer[j] = createMessageConsumer(destinationFilterPair, session);
            }
            created = true;
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSException jmse) {
            throw new ResourceUnavailableException(jmse);
        } finally {
            if (!created) {
                try {
                    session.close();
                } catch (JMSException e) {
                    // ignore, the original failure is propagated
                }
            }
        }
        return messageConsumer;
    }

    /**
     * Creates a new Message Consumer.
     * @param destinationFilterPair 
     * @param session 
     * @return 
     */
    protected MessageConsumer createMessageConsumer(JMSDestinationFilterPair destinationFilterPair, Session session)
            throws JMSSubsystemException, ResourceUnavailableException, JMSException {
        MessageConsumer messageConsumer;
        String destinationName = destinationFilterPair.getDestinationName();
        int destinationType = destinationFilterPair.getDestinationType();
        String messageSelector = destinationFilterPair.getMesageSelector();
        Destination destination = _connectionAlias.getDestination(destinationName, destinationType);
        // A type of 0 means a queue, and any other value is treated as a topic.
        if (destinationType == 0) {
            messageConsumer = session.createConsumer(destination, messageSelector);
        } else {// is topic
            String subscriberName = destinationFilterPair.getDurableSubscriberName();
            boolean noLocal = destinationFilterPair.getDurableSubscriberNoLocal();
            // A null or blank subscriber name gives a non-durable topic consumer, and noLocal is
            // ignored in that case.
            if (subscriberName == null || subscriberName.trim().length() <= 0) {
                // ordinary subscription
                messageConsumer = session.createConsumer(destination, messageSelector);
            } else {// durable subscription
                // Colons in durable subscriber names are replaced, so "a:b" is subscribed as
                // "a_b".
                subscriberName = encodeName(subscriberName);
                messageConsumer = session.createDurableSubscriber((Topic) destination, subscriberName,
                        messageSelector, noLocal);
            }
        }
        return messageConsumer;
    }

    /**
     * Replaces every ':' in the name with '_'.
     * @param name 
     * @return 
     */
    protected String encodeName(String name) {
        return name.replace(':', '_');
    }
}
