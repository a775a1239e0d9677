/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

import java.util.HashMap;
import java.util.Map;

/** Hands out one queue store per id in this JVM; a closed store is made anew on the next request. */
public class QueueStoreFactory
{
    private static final QueueStoreFactory instance = new QueueStoreFactory();

    private final Map<String, QueueStore> stores = new HashMap<String, QueueStore>();

    private QueueStoreFactory()
    {
    }

    public static QueueStoreFactory getInstance()
    {
        return instance;
    }

    public synchronized QueueStore getQueueStore(String id, Message.StorageType type) throws LwqException
    {
        String key = String.valueOf(id);
        QueueStore s = stores.get(key);
        if (s == null || s.isClosed())
        {
            s = new QueueStore(key, type);
            stores.put(key, s);
        }
        return s;
    }
}
