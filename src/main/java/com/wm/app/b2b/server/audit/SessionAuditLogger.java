/*
 * Records session events in the audit log and reads them back for display. Each written record
 * carries the session's state, id, optional user and name, RPC count and age, published through
 * the current invoke state's audit runtime or, when that runtime is missing or has no context, a
 * runtime from the audit log manager with a new context pushed. Entries read back have their
 * numeric SessionState decoded to text and a null-like ParentContextID replaced with a decoded
 * placeholder.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class SessionAuditLogger extends AbstractAuditLogger {

    public SessionAuditLogger() throws AuditException {
        super("Session Logger");
    }

    @Override
    public IData[] getLogEntries(int numLines, boolean reverse,
            String startDate, String endDate) throws AuditException {

        IData[] entries =
            auditReader.readAuditEntries(numLines, reverse, startDate,
                endDate);
        for (IData entry : entries) {
            IDataCursor cursor = entry.getCursor();
            // The stored state is parsed as an int and prefixed with "STATUS", so "1" looks up key
            // "STATUS1"; a non-numeric value falls back to 0, giving "STATUS0".
            AuditUtils.replaceValue(cursor, "SessionState", "STATUS");
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            // Each entry's cursor is released before the next entry is processed.
            cursor.destroy();
        }

        return entries;
    }

    public void writeLog(int status, String ssnid, String user, String name,
                         int rpcs, long age) {

        IAuditRuntime auditRt = null;
        // When the logger is disabled nothing is built or published.
        if (!isLoggerEnabled())
            return;
        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            // use the audit runtime of the current invoke state, if any
            if (invokeState != null) {
                auditRt = invokeState.getAuditRuntime();
            }
            // A runtime with an empty context stack is replaced, and a context is pushed so the
            // record has one to be published under.
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }
            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();

            cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.SessionRecordType");

            cursor.insertAfter("SessionID", ssnid);
            cursor.insertAfter("SessionState", status);
            if (user != null)
                cursor.insertAfter("UserID", user);
            if (name != null)
                cursor.insertAfter("SessionName", name);
            cursor.insertAfter("Rpcs", rpcs);
            cursor.insertAfter("Age", age);

            cursor.destroy();

            // publish the audit
            auditRt.publishAudit(audit);

        } catch (Exception e) {
            // Any failure is logged to the server log and not rethrown, so the caller never sees
            // it.
            Server.logError(e);
        }

    }

}
