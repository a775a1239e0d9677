// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

/** A producer that can stream a large message. */
public interface WmMessageProducer extends MessageProducer
{
    OutputStream getOutputStream() throws JMSException;
}
