package com.wm.app.rt;

import com.wm.util.BasisRuntimeException;

/**
 * A remote call that failed for a reason the called method does not declare: the transport, or an
 * error of the other side.
 */
public class RemoteObjectException extends BasisRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a cause, such as a reflection failure while building a stub.
     */
    public RemoteObjectException(Throwable t)
    {
        super(t);
    }

    public RemoteObjectException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    /**
     * RemoteObjectClient passes a null bundle with a fixed default message.
     */
    public RemoteObjectException(String msgId, String bundle, String defaultMsg)
    {
        super(msgId, bundle, defaultMsg);
    }
}
