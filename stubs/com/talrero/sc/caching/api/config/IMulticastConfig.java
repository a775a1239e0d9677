// Stand-in for the maker's shared caching library (multicast discovery: group address, time to
// live and join timeout).
package com.talrero.sc.caching.api.config;

public interface IMulticastConfig
{
    public ISocketAddressConfig getMulticastSocketAddress();

    public void setMulticastSocketAddress(ISocketAddressConfig address);

    public int getTimeToLive();

    public void setTimeToLive(int ttl);

    public int getJoinTimeout();

    public void setJoinTimeout(int millis);
}
