// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import com.talrero.jms.impl.WmJMSInputStream;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/** A consumer that can stream large messages and limit how many it prefetches. */
public interface WmMessageConsumer extends MessageConsumer
{
    WmJMSInputStream getInputStream() throws JMSException;

    void setMaxReceive(int max) throws JMSException;
}
