// Stand-in for the maker's shared caching library (the component's entry point): hands out the
// configurator of the operational override file.
package com.talrero.sc.caching.api;

import com.talrero.sc.caching.api.config.IWmOperationalOverrideConfigurator;
import com.talrero.sc.caching.config.CacheConfigurator;

public class WmSharedCacheComponent
{
    public static IWmOperationalOverrideConfigurator getWmOperationalOverrideConfigurator()
    {
        return new CacheConfigurator();
    }
}
