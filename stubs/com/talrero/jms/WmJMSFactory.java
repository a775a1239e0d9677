// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmDestinationImpl;

/** Makes connection factories and destinations of the client. */
public class WmJMSFactory
{
    private WmJMSFactory()
    {
    }

    public static WmConnectionFactory getConnectionFactory()
    {
        return new WmConnectionFactoryImpl(false);
    }

    public static WmConnectionFactory getXAConnectionFactory()
    {
        return new WmConnectionFactoryImpl(true);
    }

    public static WmQueue getQueue(String name)
    {
        return new WmDestinationImpl.QueueImpl(name);
    }

    public static WmTopic getTopic(String name)
    {
        return new WmDestinationImpl.TopicImpl(name);
    }
}
