// Stand-in for the maker's shared caching library (an address and port the cache listens on).
package com.talrero.sc.caching.api.config;

public interface ISocketAddressConfig
{
    public String getSocketAddress();

    public int getSocketPort();
}
