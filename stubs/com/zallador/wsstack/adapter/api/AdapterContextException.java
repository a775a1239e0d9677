/* Stand-in for the maker's web service stack layer (not available): a failure to read or write an adapter context. */
package com.zallador.wsstack.adapter.api;

public class AdapterContextException extends Exception
{
    public AdapterContextException(String message)
    {
        super(message);
    }

    public AdapterContextException(Throwable cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }
}
