package com.wm.app.b2b.server.ostore;

/** 
 * Thrown by cache store objects.
 */

public class OStoreException extends Exception 
{
    /** the exception message */
    String msg;

    /** can this store be reopened via the reopen() operation */
    boolean gCanRestart;

    /** is the exception so fatal that the store should not be accessed anymore */
    boolean gIsFatal;

    public OStoreException() 
    { 
        super();
        gCanRestart = false;
        gIsFatal   = false;
    }

    public OStoreException(String msg) 
    {
        super(msg);
        // Kept apart so getMessage returns it; the no-argument constructor leaves it null.
        this.msg       = msg;
        gCanRestart = false;
        gIsFatal   = false;
    }

    public OStoreException(String msg, boolean canRestart)
    {
        super(msg);
        this.msg       = msg;
        gCanRestart = canRestart;
        gIsFatal   = false;
    }

    public OStoreException(String msg, boolean canRestart, boolean isFatal)
    {
        super(msg);
        this.msg       = msg;
        gCanRestart = canRestart;
        gIsFatal   = isFatal;
    }

    public String getMessage() 
    {
        // Returns the stored field, which may differ from what the superclass holds.
        return msg;
    }

    public boolean getRestartable() 
    {
        return gCanRestart;
    }

    public boolean getFatal() 
    {
        return gIsFatal;
    }
}
