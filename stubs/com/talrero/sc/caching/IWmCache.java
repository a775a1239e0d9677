// Stand-in for the maker's shared caching library (a cache).
package com.talrero.sc.caching;

import java.util.Collection;
import java.util.Set;

public interface IWmCache
{
    public String getName();

    public WmCacheType getType();

    public Object put(Object key, Object value);

    public Object get(Object key);

    public Object remove(Object key);

    public boolean contains(Object key);

    /** The keys now in the cache (a copy). */
    public Set getKeys();

    /** The entries (Map.Entry); removing through the set's iterator removes from the cache. */
    public Set getEntries();

    public Collection getValues();

    public boolean isAvailable();

    public void release();

    public void addCacheEntryListener(IWmCacheEntryListener listener, IWmFilter filter);

    /** The listener hears of members joining and leaving; in this JVM there is one member, this one. */
    public void addCacheMemberListener(IWmCacheMemberListener listener);
}
