// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/** A queue with the broker's shared-state and ordering settings. */
public interface WmQueue extends Queue
{
    String getName() throws JMSException;

    boolean getSharedState() throws JMSException;

    int getSharedStateOrdering() throws JMSException;

    boolean getPriorityOrdering() throws JMSException;
}
