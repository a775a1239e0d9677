/*
 * Copies a JMS endpoint's settings into the inherited JMSTransportInfo fields, choosing the lookup
 * variant and the reply-to form from the endpoint's types.
 */
package com.wm.app.b2b.server.wss;

import com.wm.lang.websvc.JMSTransportInfo;
import com.wm.lang.websvc.WSEndpoint;

/**
 * The JMS settings a SOAP over JMS provider listens with, from its endpoint alias: they make the
 * jms: address its WSDL publishes.
 */
public class JMSTransportListenerInfo extends JMSTransportInfo
{
    public JMSTransportListenerInfo(WSEndpoint.JMSEndpointInfo jmsEndpoint)
    {
        destinationName = jmsEndpoint.getDestinationName();
        // An alias type of "jndi" (case ignored) uses the connection factory name. Any other type
        // uses the JMS connection alias, with the variant "topic" for a topic destination type and
        // "queue" for anything else, including null.
        if ("jndi".equalsIgnoreCase(jmsEndpoint.getAliasType()))
        {
            lookupVariant = "jndi";
            jndiConnectionFactoryName = jmsEndpoint.getConnectionFactoryName();
        }
        else
        {
            lookupVariant = "topic".equalsIgnoreCase(jmsEndpoint.getDestinationType()) ? "topic" : "queue";
            jmsConnectionAliasName = jmsEndpoint.getJmsConnectionAlias();
        }
        deliveryMode = jmsEndpoint.getDeliveryMode();
        priority = jmsEndpoint.getPriority();
        timeToLive = jmsEndpoint.getTimeToLive();
        // Reply-to is set only when a name is given. A "topic" reply type uses the topic setter,
        // and any other type uses the plain one.
        if (jmsEndpoint.getReplyToName() != null)
        {
            if ("topic".equalsIgnoreCase(jmsEndpoint.getReplyToType()))
                setTopicReplyToName(jmsEndpoint.getReplyToName());
            else
                setReplyToName(jmsEndpoint.getReplyToName());
        }
    }
}
