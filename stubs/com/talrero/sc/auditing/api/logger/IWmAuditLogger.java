/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;

import java.util.UUID;

/**
 * Writes audit records under the context stack set last (root first, current last).
 * A record that could not be logged can be handed to failRecord, which keeps it in the
 * failed-audit log; it answers whether that worked.
 */
public interface IWmAuditLogger
{
    public String getName();

    public void setContextStack(UUID[] contexts);

    public void logRecord(IWmAuditRecord record) throws WmAuditException;

    public void logRecord(IWmAuditRecord[] records) throws WmAuditException;

    public boolean failRecord(IWmAuditRecord record);

    public boolean failRecord(IWmAuditRecord[] records);
}
