/*
 * Carries a publishable document type's broker settings and round-trips them through Values.
 * create(Values) reads the three keys, with 0 as the fallback for both numbers, and getValues
 * writes them back as strings. The constructor is protected, so outside subclasses instances come
 * from the static create methods.
 */
package com.wm.lang.ns;

import com.wm.util.Name;
import com.wm.util.Values;

/**
 * What makes a document type publishable: the event type name it is published under on the
 * message broker, how long a published document lives and how it is stored (0 volatile,
 * 1 guaranteed).
 */
public class EventDescription
{
    /**
     * setStorageType and the constructor store any int; nothing checks it against these two
     * constants.
     */
    public static final int STORAGE_VOLATILE = 0;
    public static final int STORAGE_GUARANTEED = 1;

    static final String KEY_NAME = "brokerEventTypeName";
    static final String KEY_TTL = "timeToLive";
    static final String KEY_STORAGE = "storageType";

    private Name brokerEventTypeName;
    private int timeToLive;
    private int storageType;

    protected EventDescription(Name name, int timeToLive, int storageType)
    {
        this.brokerEventTypeName = name;
        this.timeToLive = timeToLive;
        this.storageType = storageType;
    }

    public static EventDescription create(Name name, int timeToLive, int storageType)
    {
        return new EventDescription(name, timeToLive, storageType);
    }

    public static EventDescription create(Values v)
    {
        // A null Values gives no description at all, not one filled with defaults.
        if (v == null)
            return null;
        // Missing numeric keys give 0, so such a description has a time to live of 0 and volatile
        // storage.
        return new EventDescription(Name.create(v.getString(KEY_NAME)), v.getInt(KEY_TTL, 0), v.getInt(KEY_STORAGE, 0));
    }

    public Name getBrokerEventTypeName()
    {
        return brokerEventTypeName;
    }

    public void setBrokerEventTypeName(Name name)
    {
        brokerEventTypeName = name;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int ttl)
    {
        timeToLive = ttl;
    }

    public int getStorageType()
    {
        return storageType;
    }

    public void setStorageType(int type)
    {
        storageType = type;
    }

    public Values getValues()
    {
        Values v = new Values();
        // With no name the key is left out, and a later create(Values) sees it as missing.
        if (brokerEventTypeName != null)
            v.put(KEY_NAME, brokerEventTypeName.toString());
        v.put(KEY_TTL, Integer.toString(timeToLive));
        v.put(KEY_STORAGE, Integer.toString(storageType));
        return v;
    }

    public String toString()
    {
        // String.valueOf turns an unset name into the text "null" instead of throwing.
        return String.valueOf(brokerEventTypeName);
    }
}
