/* Stand-in for the maker's web service stack layer (not available): a failure of the policy repository or manager. */
package com.zallador.wsstack.deployer.api.policy.exceptions;

public class WSSPolicyException extends Exception
{
    public WSSPolicyException(String message)
    {
        super(message);
    }

    public WSSPolicyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
