// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms.impl;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;

/**
 * Destinations by name; the provider takes them as foreign destinations of the same name.
 */
public abstract class WmDestinationImpl
{
    protected final String name;
    protected boolean sharedState;
    protected int sharedStateOrdering = 1;

    protected WmDestinationImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean getSharedState()
    {
        return sharedState;
    }

    public void setSharedState(boolean b)
    {
        sharedState = b;
    }

    public int getSharedStateOrdering()
    {
        return sharedStateOrdering;
    }

    public void setSharedStateOrdering(int o)
    {
        sharedStateOrdering = o;
    }

    public boolean getPriorityOrdering()
    {
        return false;
    }

    public String toString()
    {
        return name;
    }

    public static class QueueImpl extends WmDestinationImpl implements WmQueue
    {
        public QueueImpl(String name)
        {
            super(name);
        }

        public String getQueueName()
        {
            return name;
        }
    }

    public static class TopicImpl extends WmDestinationImpl implements WmTopic
    {
        public TopicImpl(String name)
        {
            super(name);
        }

        public String getTopicName()
        {
            return name;
        }
    }
}
