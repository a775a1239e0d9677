// Stand-in for the maker's shared caching library (a member joined, is leaving or left the cache cluster).
package com.talrero.sc.caching;

public interface IWmCacheMemberEvent
{
    /** The event is about this JVM's own member. */
    public boolean isLocal();

    public IWmCacheMember getMember();
}
