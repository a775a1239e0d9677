// Stand-in for the maker's shared caching library (the cluster settings could not be read, written or checked).
package com.talrero.sc.caching.config;

public class CacheConfigException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CacheConfigException(String message)
    {
        super(message);
    }

    public CacheConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
