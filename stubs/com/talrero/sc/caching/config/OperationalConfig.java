// Stand-in for the maker's shared caching library (the cluster's operational settings).
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.IMemberIdentityConfig;

public class OperationalConfig
{
    private MulticastConfig multicast;
    private UnicastConfig unicast;
    private IMemberIdentityConfig identity;

    public MulticastConfig getMulticastConfiguration()
    {
        return multicast;
    }

    public void setMulticastConfiguration(MulticastConfig cfg)
    {
        multicast = cfg;
    }

    public UnicastConfig getUnicastConfiguration()
    {
        return unicast;
    }

    public void setUnicastConfiguration(UnicastConfig cfg)
    {
        unicast = cfg;
    }

    public IMemberIdentityConfig getMemberIdentityConfig()
    {
        return identity;
    }

    public void setMemberIdentityConfig(IMemberIdentityConfig cfg)
    {
        identity = cfg;
    }

    /** Ports must be 1 to 65535 and the time to live 0 to 255. */
    public void validate() throws CacheConfigException
    {
        if (unicast != null && unicast.getDataAddress() != null)
            checkPort(unicast.getDataAddress().getPort());
        if (multicast != null) {
            if (multicast.getMulticastAddress() != null)
                checkPort(multicast.getMulticastAddress().getPort());
            if (multicast.getTimeToLive() < 0 || multicast.getTimeToLive() > 255)
                throw new CacheConfigException("Invalid time to live: " + multicast.getTimeToLive());
        }
    }

    private static void checkPort(int port)
    {
        if (port < 1 || port > 65535)
            throw new CacheConfigException("Invalid port: " + port);
    }
}
