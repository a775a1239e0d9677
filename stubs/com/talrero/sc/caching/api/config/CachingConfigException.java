// Stand-in for the maker's shared caching library (a cache setting is not valid).
package com.talrero.sc.caching.api.config;

public class CachingConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CachingConfigException(String message)
    {
        super(message);
    }
}
