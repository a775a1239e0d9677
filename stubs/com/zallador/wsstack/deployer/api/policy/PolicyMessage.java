/* Stand-in for the maker's web service stack layer (not available): a remark about a policy file the repository read. */
package com.zallador.wsstack.deployer.api.policy;

public class PolicyMessage
{
    private final String message;

    public PolicyMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
