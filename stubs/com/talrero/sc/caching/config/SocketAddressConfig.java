// Stand-in for the maker's shared caching library (an address and port setting).
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.ISocketAddressConfig;

public class SocketAddressConfig implements ISocketAddressConfig
{
    private String address;
    private int port;

    public SocketAddressConfig(String address, int port)
    {
        this.address = address;
        this.port = port;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getSocketAddress()
    {
        return address;
    }

    public int getSocketPort()
    {
        return port;
    }
}
