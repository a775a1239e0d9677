// Stand-in for the maker's shared caching library (multicast discovery setting).
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.IMulticastConfig;
import com.talrero.sc.caching.api.config.ISocketAddressConfig;

public class MulticastConfig implements IMulticastConfig
{
    private SocketAddressConfig address;
    private int timeToLive = 1;
    private int joinTimeout = -1;

    public SocketAddressConfig getMulticastAddress()
    {
        return address;
    }

    public void setMulticastAddress(SocketAddressConfig address)
    {
        this.address = address;
    }

    public ISocketAddressConfig getMulticastSocketAddress()
    {
        return address;
    }

    public void setMulticastSocketAddress(ISocketAddressConfig address)
    {
        this.address = address == null || address instanceof SocketAddressConfig ? (SocketAddressConfig) address
                : new SocketAddressConfig(address.getSocketAddress(), address.getSocketPort());
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int ttl)
    {
        timeToLive = ttl;
    }

    public int getJoinTimeout()
    {
        return joinTimeout;
    }

    public void setJoinTimeout(int millis)
    {
        joinTimeout = millis;
    }
}
