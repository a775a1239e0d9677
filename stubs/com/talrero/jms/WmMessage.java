// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/** A message that can be acknowledged on its own, not with the whole session. */
public interface WmMessage extends Message
{
    void explicitAcknowledge() throws JMSException;
}
