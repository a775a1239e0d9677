/* Stand-in for the maker's web service stack layer (not available): the configuration context the stack deploys into. */
package com.zallador.wsstack.commons.config;

import org.apache.axis2.context.ConfigurationContext;

public class DeployerConfigurationContext
{
    private static ConfigurationContext configurationContext;

    public static synchronized void setConfigurationContext(ConfigurationContext ctx)
    {
        configurationContext = ctx;
    }

    public static synchronized ConfigurationContext getConfigurationContext()
    {
        return configurationContext;
    }
}
