package com.wm.app.b2b.server;

/**
 * A failure that trying again cannot mend: the service failed and its audit record could not be
 * written either, so the document is handed back and the trigger suspended. It wraps the service's
 * exception and keeps the audit logging error.
 */
public class ISUnrecoverableRuntimeException extends ISRuntimeException
{
    private static final long serialVersionUID = 1L;

    private final Throwable auditLoggingError;

    public ISUnrecoverableRuntimeException(Throwable cause, Throwable auditLoggingError)
    {
        // No bundle text is given, so the message can only come from the cause.
        super();
        setWrappedException(cause);
        this.auditLoggingError = auditLoggingError;
    }

    public Throwable getAuditLoggingError()
    {
        return auditLoggingError;
    }

    public String getMessage()
    {
        Throwable t = getWrappedException();
        // With no cause, the message is null, since no text was given.
        return t == null ? super.getMessage() : t.toString();
    }
}
