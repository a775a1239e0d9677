/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

/** A queue operation failed. */
public class LwqException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LwqException(String msg)
    {
        super(msg);
    }
}
