/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;

import java.util.TimeZone;

/** Starts and stops auditing and gives the administration of its loggers and destinations. */
public interface IWmAuditingAdministrator
{
    public void startAuditing() throws WmAuditException;

    public void stopAuditing();

    public boolean isAuditingStarted();

    public IWmAuditLoggerAdmin getAuditLoggerAdmin(String loggerName);

    public IWmAuditDestinationAdmin getAuditDestinationAdmin(String destinationName);

    public void setFileDateFormat(String format, TimeZone tz);

    public void setDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener);
}
