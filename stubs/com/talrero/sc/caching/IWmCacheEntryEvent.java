// Stand-in for the maker's shared caching library (entry event): what happened to which key.
// Ids as the cache API numbers them: 1 inserted, 2 updated, 3 deleted.
package com.talrero.sc.caching;

public interface IWmCacheEntryEvent
{
    public static final int ENTRY_INSERTED = 1;
    public static final int ENTRY_UPDATED = 2;
    public static final int ENTRY_DELETED = 3;

    public int getId();

    public Object getKey();

    public Object getOldValue();

    public Object getNewValue();
}
