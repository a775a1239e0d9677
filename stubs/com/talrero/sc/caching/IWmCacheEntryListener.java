// Stand-in for the maker's shared caching library (entry listener).
package com.talrero.sc.caching;

public interface IWmCacheEntryListener
{
    public void entryInserted(IWmCacheEntryEvent evt);

    public void entryUpdated(IWmCacheEntryEvent evt);

    public void entryDeleted(IWmCacheEntryEvent evt);
}
