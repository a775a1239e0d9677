/* Stand-in for the maker's web service stack layer (not available): gives the policy repository. */
package com.zallador.wsstack.deployer.impl.policy;

public class PolicyRepoFactory
{
    private static final PolicyRepository repository = new PolicyRepository();

    public static PolicyRepoFactory newInstance()
    {
        return new PolicyRepoFactory();
    }

    public PolicyRepository getPolicyRepository()
    {
        return repository;
    }
}
