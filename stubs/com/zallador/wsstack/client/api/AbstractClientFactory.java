/* Stand-in for the maker's web service stack layer (not available): makes clients that share one configuration context read from the client repository. */
package com.zallador.wsstack.client.api;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public abstract class AbstractClientFactory
{
    private final String repository;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private ConfigurationContext configurationContext;

    protected AbstractClientFactory(String repository)
    {
        this.repository = repository;
    }

    /** A factory whose clients read the Axis2 repository at that path (its axis2.xml and modules). */
    public static AbstractClientFactory getFactoryWithRepo(String repository)
    {
        return new AbstractClientFactory(repository) {
        };
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    /**
     * The configuration context of the repository; made once and kept when the property
     * "reuse.config.context" is true, else new for each client.
     */
    public synchronized ConfigurationContext getConfigurationContext() throws AxisFault
    {
        boolean reuse = Boolean.TRUE.equals(properties.get("reuse.config.context"))
                || "true".equals(properties.get("reuse.config.context"));
        if (configurationContext != null && reuse)
            return configurationContext;
        ConfigurationContext ctx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repository, null);
        for (Map.Entry<String, Object> e : properties.entrySet())
            ctx.setProperty(e.getKey(), e.getValue());
        if (reuse)
            configurationContext = ctx;
        return ctx;
    }

    /**
     * A client of a WSDL's service and port; the class name names the kind of client (only the
     * StAX client is made).
     */
    public Object newClient(String clientClass, Definition wsdl, QName service, String port, String config)
        throws WSClientException
    {
        try
        {
            return new com.zallador.wsstack.client.impl.WSStaxClientImpl(getConfigurationContext(), wsdl, service, port);
        }
        catch (AxisFault e)
        {
            throw new WSClientException(e);
        }
    }

    public synchronized void cleanup()
    {
        if (configurationContext != null)
        {
            try
            {
                configurationContext.terminate();
            }
            catch (AxisFault e)
            {
            }
            configurationContext = null;
        }
    }
}
