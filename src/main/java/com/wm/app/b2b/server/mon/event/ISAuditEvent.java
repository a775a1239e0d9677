/*
 * Base class for monitoring events built from audit records. The constructor copies the record's
 * server id, timestamp, record type, schema version, and root, parent and own context ids into
 * protected fields that subclasses and the getters share. All values are kept as the strings read,
 * so the timestamp is not parsed.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * An event made from an audit record: the record's server, time stamp, schema and audit contexts.
 */
public abstract class ISAuditEvent extends ISEvent
{
    static final long serialVersionUID = 1L;

    protected String gServerID;
    protected String gTimestamp;
    protected String gAuditSchema;
    protected String gSchemaVersion;
    protected String gRootContextID;
    protected String gParentContextID;
    protected String gContextID;

    protected ISAuditEvent(IData pub)
    {
        // A null record is accepted: every audit field is left unset and gSource is not assigned.
        if (pub != null) {
            IDataCursor idc = pub.getCursor();
            gServerID = IDataUtil.getString(idc, "ServerID");
            gTimestamp = IDataUtil.getString(idc, "AuditTimestamp");
            // The record's type is exposed as the audit schema.
            gAuditSchema = IDataUtil.getString(idc, "AuditRecordType");
            gSchemaVersion = IDataUtil.getString(idc, "SchemaVersion");
            gRootContextID = IDataUtil.getString(idc, "RootContextID");
            gParentContextID = IDataUtil.getString(idc, "ParentContextID");
            gContextID = IDataUtil.getString(idc, "ContextID");
            // The event's source is the id of the server that wrote the record.
            gSource = gServerID;
            idc.destroy();
        }
    }

    public String getServerID()
    {
        return gServerID;
    }

    public String getTimestamp()
    {
        return gTimestamp;
    }

    public String getAuditSchema()
    {
        return gAuditSchema;
    }

    public String getSchemaVersion()
    {
        return gSchemaVersion;
    }

    public String getRootContextID()
    {
        return gRootContextID;
    }

    public String getParentContextID()
    {
        return gParentContextID;
    }

    public String getContextID()
    {
        return gContextID;
    }
}
