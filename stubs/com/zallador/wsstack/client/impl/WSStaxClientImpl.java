/* Stand-in for the maker's web service stack layer (not available): a client over Axis2's service client. */
package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.adapter.AdapterContextImpl;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

public class WSStaxClientImpl implements IWSStaxClient
{
    private final ServiceClient serviceClient;
    private Options options;
    private Policy policy;

    /**
     * A client of the WSDL's service; a client made before of the same service, in the shared
     * configuration, gives its place to this one.
     */
    public WSStaxClientImpl(ConfigurationContext ctx, Definition wsdl, QName service, String port) throws AxisFault
    {
        synchronized (ctx)
        {
            if (service != null && ctx.getAxisConfiguration().getService(service.getLocalPart()) != null)
                ctx.getAxisConfiguration().removeService(service.getLocalPart());
            serviceClient = new ServiceClient(ctx, wsdl, service, port);
        }
        options = serviceClient.getOptions();
    }

    public ServiceClient getServiceClient()
    {
        return serviceClient;
    }

    public IWSOptions getWSOptions()
    {
        return new Opts(options);
    }

    public void setOptions(IWSOptions o)
    {
        options = ((Opts) o).options;
        if (policy != null)
            options.setProperty("rampartPolicy", policy);
        serviceClient.setOptions(options);
    }

    public void engageModule(QName module) throws WSClientException
    {
        try
        {
            serviceClient.engageModule(module.getLocalPart());
        }
        catch (AxisFault e)
        {
            throw new WSClientException(e);
        }
    }

    public boolean isEngaged(String module)
    {
        return serviceClient.getAxisService().isEngaged(module)
                || serviceClient.getAxisConfiguration().isEngaged(module);
    }

    public void removeAllPolicies(boolean b)
    {
        policy = null;
        options.setProperty("rampartPolicy", null);
        serviceClient.getAxisService().getPolicyInclude().removeAllPolicyElements();
    }

    public void setPolicy(InputStream in, boolean b) throws WSClientException
    {
        try
        {
            Policy p = PolicyEngine.getPolicy(in);
            policy = policy == null ? p : policy.merge(p);
            options.setProperty("rampartPolicy", policy);
            String text = serialize(p);
            if (text.indexOf("securitypolicy") >= 0 || text.indexOf("ws-securitypolicy") >= 0)
                serviceClient.engageModule("rampart");
        }
        catch (Exception e)
        {
            throw new WSClientException(e);
        }
    }

    private static String serialize(Policy p) throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.xml.stream.XMLStreamWriter w = javax.xml.stream.XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        p.serialize(w);
        w.flush();
        return out.toString("UTF-8");
    }

    public IWSOperationClient createClient(QName operation) throws WSClientException
    {
        try
        {
            serviceClient.setOptions(options);
            final OperationClient oc = serviceClient.createClient(operation);
            return new IWSOperationClient() {
                public void addAdapterContext(AdapterContext context) throws WSClientException
                {
                    try
                    {
                        oc.addMessageContext(((AdapterContextImpl) context).getInternalMessageContext());
                    }
                    catch (AxisFault e)
                    {
                        throw new WSClientException(e);
                    }
                }

                public void execute(boolean block) throws WSClientException
                {
                    // the call's flows make their contexts the current one; the caller's comes back after
                    MessageContext caller = MessageContext.getCurrentMessageContext();
                    try
                    {
                        oc.execute(block);
                    }
                    catch (AxisFault e)
                    {
                        throw new WSClientException(e);
                    }
                    finally
                    {
                        MessageContext.setCurrentMessageContext(caller);
                    }
                }

                public AdapterContext getAdapterContext(String label) throws WSClientException
                {
                    try
                    {
                        return new AdapterContextImpl(oc.getMessageContext(label));
                    }
                    catch (AxisFault e)
                    {
                        throw new WSClientException(e);
                    }
                }
            };
        }
        catch (AxisFault e)
        {
            throw new WSClientException(e);
        }
    }

    static class Opts implements IWSOptions
    {
        final Options options;

        Opts(Options options)
        {
            this.options = options;
        }

        public void setTo(String address)
        {
            options.setTo(new org.apache.axis2.addressing.EndpointReference(address));
        }

        public void setProperty(String name, Object value)
        {
            options.setProperty(name, value);
        }

        public Object getProperty(String name)
        {
            return options.getProperty(name);
        }

        public void setTimeoutMs(Long millis)
        {
            if (millis != null)
                options.setTimeOutInMilliSeconds(millis.longValue());
        }

        public void setHttpHeader(String name, String value)
        {
            List headers = (List) options.getProperty(HTTPConstants.HTTP_HEADERS);
            if (headers == null)
            {
                headers = new ArrayList();
                options.setProperty(HTTPConstants.HTTP_HEADERS, headers);
            }
            headers.add(new Header(name, value));
        }

        public void setExceptionToBeThrownOnSOAPFault(boolean b)
        {
            options.setExceptionToBeThrownOnSOAPFault(b);
        }
    }
}
