/* Stand-in for the maker's web service stack layer (not available): gives the policy manager, which reads the repository when first asked for. */
package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;

public class PolicyManagerFactory
{
    private static final PolicyManagerImpl manager = new PolicyManagerImpl(PolicyRepoFactory.newInstance().getPolicyRepository());

    public static PolicyManagerFactory newInstance()
    {
        return new PolicyManagerFactory();
    }

    public IWSPolicyManager getPolicyManager() throws WSSPolicyException
    {
        PolicyRepoFactory.newInstance().getPolicyRepository().load();
        return manager;
    }
}
