/* Stand-in for the maker's web service stack layer (not available): a dynamic service over an Axis2 service. */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.engine.MessageReceiver;

public class DynamicServiceImpl implements IDynamicService
{
    private final AxisService service;

    public DynamicServiceImpl(AxisService service)
    {
        this.service = service;
    }

    public String getName()
    {
        return service.getName();
    }

    public AxisService getAxisService()
    {
        return service;
    }

    public Object getParameterValue(String name)
    {
        return service.getParameterValue(name);
    }

    public void addParameter(String name, Object value) throws DynamicDeployerException
    {
        try
        {
            service.addParameter(name, value);
        }
        catch (AxisFault e)
        {
            throw new DynamicDeployerException(e);
        }
    }

    private static String mepSuffix(String mep)
    {
        return mep == null ? "" : mep.substring(mep.lastIndexOf('/') + 1);
    }

    public void addMessageReceiver(String mepURI, MessageReceiver receiver)
    {
        service.addMessageReceiver(mepURI, receiver);
        for (Iterator it = service.getOperations(); it.hasNext();)
        {
            AxisOperation op = (AxisOperation) it.next();
            if (mepSuffix(op.getMessageExchangePattern()).equals(mepSuffix(mepURI)))
                op.setMessageReceiver(receiver);
        }
    }

    public List<IDynamicPort> getPorts()
    {
        List<IDynamicPort> ports = new ArrayList<IDynamicPort>();
        for (Iterator it = service.getEndpoints().values().iterator(); it.hasNext();)
        {
            final AxisEndpoint ep = (AxisEndpoint) it.next();
            ports.add(new IDynamicPort() {
                public String getName()
                {
                    return ep.getName();
                }

                public AxisBinding getBinding()
                {
                    return ep.getBinding();
                }
            });
        }
        return ports;
    }

    public void engageModule(String moduleName) throws DynamicDeployerException
    {
        try
        {
            AxisModule module = service.getAxisConfiguration() == null ? null
                    : service.getAxisConfiguration().getModule(moduleName);
            if (module == null)
                throw new DynamicDeployerException("Module " + moduleName + " is not in the repository");
            service.engageModule(module);
        }
        catch (AxisFault e)
        {
            throw new DynamicDeployerException(e);
        }
    }

    public boolean isEngaged(String moduleName, boolean operationsToo)
    {
        if (service.isEngaged(moduleName))
            return true;
        if (operationsToo)
        {
            for (Iterator it = service.getOperations(); it.hasNext();)
            {
                if (((AxisOperation) it.next()).isEngaged(moduleName))
                    return true;
            }
        }
        return false;
    }

    public void cleanPolicy(boolean serviceToo, boolean bindingsToo)
    {
        if (serviceToo)
            service.getPolicyInclude().removeAllPolicyElements();
        if (bindingsToo)
        {
            for (IDynamicPort p : getPorts())
            {
                if (p.getBinding() != null)
                    p.getBinding().getPolicyInclude().removeAllPolicyElements();
            }
        }
    }
}
