// Stand-in for the maker's shared caching library (multicast discovery setting).
package com.talrero.sc.caching.config;

public class MulticastConfig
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
