// Stand-in for the maker's shared caching library (makes settings and writes the operational
// override file).
package com.talrero.sc.caching.api.config;

import com.talrero.sc.caching.config.OperationalConfig;

public interface IWmOperationalOverrideConfigurator
{
    public ISocketAddressConfig createDefaultSocketAddressConfig(OperationalConfig cfg, String version, String name, boolean multicast);

    public IMulticastConfig createMulticastConfig(OperationalConfig cfg, ISocketAddressConfig address, int timeToLive, int joinTimeout);

    public void writeOperationalConfig(OperationalConfig cfg, String name);
}
