/* Stand-in for the maker's web service stack layer (not available): a policy id the repository does not hold. */
package com.zallador.wsstack.deployer.api.policy.exceptions;

public class WSSPolicyNotFoundException extends WSSPolicyException
{
    public WSSPolicyNotFoundException(String policyId)
    {
        super("WS-Policy not found: " + policyId);
    }
}
