/*
 * Holds one JMS destination's settings and converts them to and from IData under the KEY_
 * constants. create reads the five keys, and getAsData writes them back, turning the type and the
 * no-local flag into strings. The selector getter turns an empty selector into null, while the
 * stored field and getAsData keep the value as given. All fields are final, so an instance does
 * not change after construction.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A destination a JMS trigger receives from: its name, its type (0 queue, 1 or 2 topic), the
 * message selector and, for a durable topic subscription, the subscriber's name and no-local flag.
 */
public class JMSDestinationFilterPair
{
    public static final String KEY_DESTINATION_NAME = "destinationName";
    public static final String KEY_DESTINATION_TYPE = "destinationType";
    public static final String KEY_MESSAGE_SELECTOR = "messageSelector";
    public static final String KEY_DURABLE_SUBSCRIBER_NAME = "durableSubscriberName";
    public static final String KEY_DURABLE_SUBSCRIBER_NO_LOCAL = "durableSubscriberNoLocal";

    private final String destinationName;
    private final int destinationType;
    private final String messageSelector;
    private final String durableSubscriberName;
    private final boolean durableSubscriberNoLocal;

    public JMSDestinationFilterPair(String destinationName, int destinationType, String messageSelector,
                                    String durableSubscriberName, boolean durableSubscriberNoLocal)
    {
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.messageSelector = messageSelector;
        this.durableSubscriberName = durableSubscriberName;
        this.durableSubscriberNoLocal = durableSubscriberNoLocal;
    }

    public static JMSDestinationFilterPair create(IData d)
    {
        IDataCursor c = d.getCursor();
        // A missing destination type reads as 0.
        JMSDestinationFilterPair p = new JMSDestinationFilterPair(IDataUtil.getString(c, KEY_DESTINATION_NAME),
            IDataUtil.getInt(c, KEY_DESTINATION_TYPE, 0), IDataUtil.getString(c, KEY_MESSAGE_SELECTOR),
            IDataUtil.getString(c, KEY_DURABLE_SUBSCRIBER_NAME),
            IDataUtil.getBoolean(c, KEY_DURABLE_SUBSCRIBER_NO_LOCAL));
        c.destroy();
        return p;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, KEY_DESTINATION_NAME, destinationName);
        // Numbers and flags are stored as strings: a destination of type 1 is written as "1", and
        // the no-local flag as "true" or "false".
        IDataUtil.put(c, KEY_DESTINATION_TYPE, String.valueOf(destinationType));
        IDataUtil.put(c, KEY_MESSAGE_SELECTOR, messageSelector);
        IDataUtil.put(c, KEY_DURABLE_SUBSCRIBER_NAME, durableSubscriberName);
        IDataUtil.put(c, KEY_DURABLE_SUBSCRIBER_NO_LOCAL, String.valueOf(durableSubscriberNoLocal));
        c.destroy();
        return d;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public int getDestinationType()
    {
        return destinationType;
    }

    public String getMesageSelector()
    {
        // An empty selector is returned as null, so callers see no selector rather than an empty
        // one; the stored field, and so getAsData, keep the empty string.
        return messageSelector == null || messageSelector.length() == 0 ? null : messageSelector;
    }

    public String getDurableSubscriberName()
    {
        return durableSubscriberName;
    }

    public boolean getDurableSubscriberNoLocal()
    {
        return durableSubscriberNoLocal;
    }
}
