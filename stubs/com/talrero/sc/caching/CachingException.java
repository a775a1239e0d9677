// Stand-in for the maker's shared caching library (a cache could not be made or reached).
package com.talrero.sc.caching;

public class CachingException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CachingException(String message)
    {
        super(message);
    }

    public CachingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
