// Stand-in for the maker's shared caching library (a member of the cache cluster: where it listens).
package com.talrero.sc.caching;

import java.net.InetAddress;

public interface IWmCacheMember
{
    public InetAddress getMemberAddress();

    public int getMemberPort();
}
