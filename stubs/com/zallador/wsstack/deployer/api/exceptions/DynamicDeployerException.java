/* Stand-in for the maker's web service stack layer (not available): a failure to build, deploy or change a dynamic service. */
package com.zallador.wsstack.deployer.api.exceptions;

public class DynamicDeployerException extends Exception
{
    public DynamicDeployerException(String message)
    {
        super(message);
    }

    public DynamicDeployerException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
