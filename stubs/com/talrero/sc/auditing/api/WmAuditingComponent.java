/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.impl.AuditEngine;

/** The entry point of the auditing component: one engine per JVM. */
public class WmAuditingComponent
{
    private WmAuditingComponent()
    {
    }

    public static IWmAuditingAdministrator getAdministrator()
    {
        return AuditEngine.instance();
    }

    public static IWmAuditLoggerProvider getLoggerProvider()
    {
        return AuditEngine.instance();
    }

    public static IWmAuditTypeManager getTypeManager()
    {
        return AuditEngine.instance().getTypeManager();
    }

    public static IWmAuditingConfigurator getConfigurator()
    {
        return AuditEngine.instance().getConfigurator();
    }
}
