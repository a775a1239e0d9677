/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

/** Hands out the configured audit loggers by name. */
public interface IWmAuditLoggerProvider
{
    public IWmAuditLogger getAuditLogger(String loggerName);
}
