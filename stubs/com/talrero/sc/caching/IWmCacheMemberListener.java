// Stand-in for the maker's shared caching library (listener of the members of a distributed cache).
package com.talrero.sc.caching;

public interface IWmCacheMemberListener
{
    public void memberJoined(IWmCacheMemberEvent evt);

    public void memberLeaving(IWmCacheMemberEvent evt);

    public void memberLeft(IWmCacheMemberEvent evt);
}
