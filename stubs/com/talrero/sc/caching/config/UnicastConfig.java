// Stand-in for the maker's shared caching library (unicast data address and the well-known members).
package com.talrero.sc.caching.config;

public class UnicastConfig
{
    private SocketAddressConfig dataAddress;
    private SocketAddressConfig[] wellKnown = new SocketAddressConfig[0];

    public SocketAddressConfig getDataAddress()
    {
        return dataAddress;
    }

    public void setDataAddress(SocketAddressConfig address)
    {
        dataAddress = address;
    }

    public SocketAddressConfig[] getWellKnownAddresses()
    {
        return wellKnown;
    }

    public void setWellKnownAddresses(SocketAddressConfig[] addresses)
    {
        wellKnown = addresses == null ? new SocketAddressConfig[0] : addresses;
    }
}
