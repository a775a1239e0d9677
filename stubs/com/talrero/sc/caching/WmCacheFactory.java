// Stand-in for the maker's shared caching library (factory): caches kept in this JVM, by application
// and cache name; entry listeners are told of every put and remove that their filter passes.
package com.talrero.sc.caching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WmCacheFactory
{
    private static final Map<String, MemCache> caches = new HashMap<String, MemCache>();

    public static IWmCache createDistributedCache(String app, String name)
    {
        return open(app, name, WmCacheType.Distributed);
    }

    public static IWmCache createDistributedCache(String app, String name, ClassLoader loader)
    {
        return open(app, name, WmCacheType.Distributed);
    }

    public static IWmCache createLocalCache(String app, String name)
    {
        return open(app, name, WmCacheType.Local);
    }

    private static synchronized IWmCache open(String app, String name, WmCacheType type)
    {
        String key = type + ":" + app + ":" + name;
        MemCache c = caches.get(key);
        if (c == null)
        {
            c = new MemCache(name, type);
            caches.put(key, c);
        }
        return c;
    }

    static class MemCache implements IWmCache
    {
        private final String name;
        private final WmCacheType type;
        private final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();
        private final List<Object[]> listeners = new ArrayList<Object[]>();
        private final List<IWmCacheMemberListener> memberListeners = new ArrayList<IWmCacheMemberListener>();

        MemCache(String name, WmCacheType type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public WmCacheType getType()
        {
            return type;
        }

        public Object put(Object key, Object value)
        {
            Object old = map.put(key, value);
            fire(old == null ? IWmCacheEntryEvent.ENTRY_INSERTED : IWmCacheEntryEvent.ENTRY_UPDATED, key, old, value);
            return old;
        }

        public Object get(Object key)
        {
            return map.get(key);
        }

        public Object remove(Object key)
        {
            Object old = map.remove(key);
            if (old != null)
                fire(IWmCacheEntryEvent.ENTRY_DELETED, key, old, null);
            return old;
        }

        public boolean contains(Object key)
        {
            return map.containsKey(key);
        }

        public Set getKeys()
        {
            return new java.util.HashSet<Object>(map.keySet());
        }

        public Set getEntries()
        {
            return map.entrySet();
        }

        public Collection getValues()
        {
            return new ArrayList<Object>(map.values());
        }

        public boolean isAvailable()
        {
            return true;
        }

        public void release()
        {
            List<IWmCacheMemberListener> members;
            synchronized (listeners)
            {
                listeners.clear();
                members = new ArrayList<IWmCacheMemberListener>(memberListeners);
                memberListeners.clear();
            }
            for (IWmCacheMemberListener l : members)
                l.memberLeft(localMemberEvent());
        }

        public void addCacheEntryListener(IWmCacheEntryListener listener, IWmFilter filter)
        {
            synchronized (listeners)
            {
                listeners.add(new Object[] { listener, filter });
            }
        }

        /**
         * The only member is this JVM: the listener hears it join now, and leave when the cache
         * is released.
         */
        public void addCacheMemberListener(IWmCacheMemberListener listener)
        {
            synchronized (listeners)
            {
                memberListeners.add(listener);
            }
            listener.memberJoined(localMemberEvent());
        }

        private static IWmCacheMemberEvent localMemberEvent()
        {
            final IWmCacheMember member = new IWmCacheMember()
            {
                public java.net.InetAddress getMemberAddress()
                {
                    return java.net.InetAddress.getLoopbackAddress();
                }

                public int getMemberPort()
                {
                    return 0;
                }
            };
            return new IWmCacheMemberEvent()
            {
                public boolean isLocal()
                {
                    return true;
                }

                public IWmCacheMember getMember()
                {
                    return member;
                }
            };
        }

        private void fire(final int id, final Object key, final Object oldValue, final Object newValue)
        {
            IWmCacheEntryEvent evt = new IWmCacheEntryEvent()
            {
                public int getId()
                {
                    return id;
                }

                public Object getKey()
                {
                    return key;
                }

                public Object getOldValue()
                {
                    return oldValue;
                }

                public Object getNewValue()
                {
                    return newValue;
                }
            };
            List<Object[]> copy;
            synchronized (listeners)
            {
                copy = new ArrayList<Object[]>(listeners);
            }
            for (Object[] l : copy)
            {
                IWmFilter f = (IWmFilter) l[1];
                if (f != null && !f.evaluate(evt))
                    continue;
                IWmCacheEntryListener lis = (IWmCacheEntryListener) l[0];
                if (id == IWmCacheEntryEvent.ENTRY_INSERTED)
                    lis.entryInserted(evt);
                else if (id == IWmCacheEntryEvent.ENTRY_UPDATED)
                    lis.entryUpdated(evt);
                else
                    lis.entryDeleted(evt);
            }
        }
    }
}
