/* Stand-in for the maker's web service stack layer (not available): a failure of a client call; the cause is the stack's fault. */
package com.zallador.wsstack.client.api;

public class WSClientException extends Exception
{
    public WSClientException(String message)
    {
        super(message);
    }

    public WSClientException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
