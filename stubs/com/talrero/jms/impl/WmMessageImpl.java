// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms.impl;

import com.talrero.jms.WmMessage;

/** Base of the client's messages: it may carry the message id the sender asks for. */
public abstract class WmMessageImpl implements WmMessage
{
    protected String jmsMessageIDHint;

    public void setJMSMessageIDHint(String id)
    {
        jmsMessageIDHint = id;
    }
}
