/* Stand-in for the maker's web service stack layer (not available): a service built from a WSDL, before and after it is deployed. */
package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

import java.util.List;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.MessageReceiver;

public interface IDynamicService
{
    public String getName();

    public AxisService getAxisService();

    public Object getParameterValue(String name);

    public void addParameter(String name, Object value) throws DynamicDeployerException;

    /** Sets the receiver of the operations of that exchange pattern (a WSDL 2.0 MEP URI). */
    public void addMessageReceiver(String mepURI, MessageReceiver receiver);

    public List<IDynamicPort> getPorts();

    public void engageModule(String moduleName) throws DynamicDeployerException;

    /** Whether the module is engaged on the service (or, with operationsToo, on one of its operations). */
    public boolean isEngaged(String moduleName, boolean operationsToo);

    /** Removes the policies attached to the service and (bindingsToo) to its bindings. */
    public void cleanPolicy(boolean serviceToo, boolean bindingsToo);
}
