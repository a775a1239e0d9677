// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/** A topic whose durable subscribers may share state, in publisher order (1) or none (0). */
public interface WmTopic extends Topic
{
    String getName() throws JMSException;

    void setSharedState(boolean shared) throws JMSException;

    void setSharedStateOrdering(int ordering) throws JMSException;
}
