package com.wm.app.b2b.server;

import com.wm.lang.ns.NSTrigger;

/**
 * What the audit of a service run by a trigger needs to know: the trigger and the service, and,
 * once the audit of the run has failed, the error it failed with (the trigger then decides
 * whether it has to suspend itself).
 */
public class AuditRuntimeInfo
{
    private final NSTrigger trigger;
    private final BaseService service;
    /**
     * Null until a failed audit write sets it. Nothing here clears it again.
     */
    private Throwable auditLoggingError;

    /**
     * Trigger and service are fixed when the object is made; only the audit error changes
     * afterwards.
     */
    protected AuditRuntimeInfo(NSTrigger trigger, BaseService service)
    {
        this.trigger = trigger;
        this.service = service;
    }

    public static AuditRuntimeInfo createAuditRuntimeInfo(NSTrigger trigger, BaseService service)
    {
        return new AuditRuntimeInfo(trigger, service);
    }

    public NSTrigger getTrigger()
    {
        return trigger;
    }

    public BaseService getService()
    {
        return service;
    }

    public Throwable getAuditLoggingError()
    {
        return auditLoggingError;
    }

    public void setAuditLoggingError(Throwable t)
    {
        auditLoggingError = t;
    }
}
