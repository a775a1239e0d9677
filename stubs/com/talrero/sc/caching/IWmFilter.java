// Stand-in for the maker's shared caching library (event filter): a listener hears only the events the filter passes.
package com.talrero.sc.caching;

public interface IWmFilter
{
    public boolean evaluate(IWmCacheEntryEvent evt);
}
