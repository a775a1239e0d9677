/*
 * Declares a runtime that publishes single records, record arrays, or a header with a body, each
 * form also available with a validate flag. It keeps two separate stacks of context ids, a context
 * stack and an audited-context stack. Each stack has push and pop and can be read or replaced
 * whole, and clone is made public so a runtime can be copied.
 */
package com.wm.app.audit;

import com.wm.data.IData;

/**
 * Publishes audit records and keeps the stacks of audit context ids of one thread of work.
 */
public interface IAuditRuntime extends Cloneable
{
    public void publishAudit(IData event) throws AuditException;

    public void publishAudit(IData event, boolean validate) throws AuditException;

    public void publishAudit(IData[] event) throws AuditException;

    public void publishAudit(IData[] event, boolean validate) throws AuditException;

    public void publishAudit(IData header, IData[] body) throws AuditException;

    public void publishAudit(IData header, IData[] body, boolean validate) throws AuditException;

    public String pushContext();

    public void pushContext(String contextId);

    public String popContext();

    public String[] getContextStack();

    public void setContextStack(String[] contexts);

    public void pushAuditedContext(String contextId);

    public String popAuditedContext();

    public String[] getAuditedContextStack();

    public void setAuditedContextStack(String[] contexts);

    public String getCurrentAuditedContextId();

    public String generateContextId();

    public Object clone();
}
