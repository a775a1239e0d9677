/* Stand-in for the maker's web service stack layer (not available): an adapter run before its contexts were set. */
package com.zallador.wsstack.adapter.api;

public class AdapterNotPreparedException extends Exception
{
    public AdapterNotPreparedException(String message)
    {
        super(message);
    }
}
