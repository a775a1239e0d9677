// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms.impl;

import javax.jms.XASession;

/** An XA session of the client; it names the broker it is connected to. */
public abstract class WmXASessionImpl implements XASession
{
    protected String brokerName;

    public String getBrokerName()
    {
        return brokerName;
    }
}
