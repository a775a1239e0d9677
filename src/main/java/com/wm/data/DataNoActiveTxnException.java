/*
 * Its constructors forward their arguments unchanged to DataException. Since DataCursorEmulator
 * catches DataException, a plain cursor over a shared one records this exception as its last error
 * instead of throwing it, and a caller can single it out with an instanceof check on getLastError.
 */
package com.wm.data;


/**
 * Raised when an operation needs an active transaction and there is none.
 */
public class DataNoActiveTxnException extends DataException
{
    private static final long serialVersionUID = 1L;

    public DataNoActiveTxnException()
    {
        super();
    }

    public DataNoActiveTxnException(Throwable t)
    {
        super(t);
    }

    public DataNoActiveTxnException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public DataNoActiveTxnException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    public DataNoActiveTxnException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }

    public DataNoActiveTxnException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId, bundle, parms, t);
    }
}
