/* Stand-in for the maker's policy enforcement agent (not available): a WS-Security failure, its text a message of a bundle. */
package com.talrero.ws.security;

public class SecurityException extends RuntimeException
{
    private final String bundle;
    private final String key;

    public SecurityException(String bundle, String key, Exception cause)
    {
        super(key, cause);
        this.bundle = bundle;
        this.key = key;
    }

    public String getBundle()
    {
        return bundle;
    }

    public String getKey()
    {
        return key;
    }
}
