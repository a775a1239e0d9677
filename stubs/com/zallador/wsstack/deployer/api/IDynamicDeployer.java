/* Stand-in for the maker's web service stack layer (not available): deploys dynamic services into the stack's configuration. */
package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

public interface IDynamicDeployer
{
    public void deployService(String serviceGroupName, IDynamicService service, boolean hotDeploy,
                              boolean persistent)
        throws DynamicDeployerException;

    /** The deployed service of that name; null for none. */
    public IDynamicService getService(String name);

    public void undeployService(String name) throws DynamicDeployerException;
}
