/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.config.IWmLoggerConfig;

/** The running view of one logger. */
public interface IWmAuditLoggerAdmin
{
    public IWmLoggerConfig getConfiguration();
}
