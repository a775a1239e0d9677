/*
 * Holds a service's audit switches and converts them to and from IData. getAsData writes each
 * boolean as "true" or "false" and the pipeline level as a decimal string under the fixed keys
 * below; setFromData reads those same keys back, so both methods must keep the keys in step. When
 * Values.use gives null, setFromData returns at once and the current settings stay as they were.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * When a service is audited: at its start, on success, on error; and when its pipeline is
 * included (0 never, 1 on errors, 2 always).
 */
public class AuditSettings
{
    /**
     * getAsData and setFromData share these key strings; changing one means data written earlier
     * no longer reads back into the same settings.
     */
    static final String KEY_START = "startExecution";
    static final String KEY_COMPLETE = "stopExecution";
    static final String KEY_ERROR = "onError";
    static final String KEY_DOCUMENT = "document_data";

    private boolean start;
    private boolean complete;
    private boolean error;
    private int document;

    public void enableStartAudit(boolean b)
    {
        start = b;
    }

    public void enableCompleteAudit(boolean b)
    {
        complete = b;
    }

    public void enableErrorAudit(boolean b)
    {
        error = b;
    }

    /**
     * The level is stored as given, with no check against the range 0 to 2.
     */
    public void enableDocumentAudit(int level)
    {
        document = level;
    }

    public boolean isStartAuditEnabled()
    {
        return start;
    }

    public boolean isCompleteAuditEnabled()
    {
        return complete;
    }

    public boolean isErrorAuditEnabled()
    {
        return error;
    }

    /** The pipeline level: 0 never, 1 on errors, 2 always. */
    public int isDocumentAuditEnabled()
    {
        return document;
    }

    public IData getAsData()
    {
        Values v = new Values();
        v.put(KEY_START, start ? "true" : "false");
        v.put(KEY_COMPLETE, complete ? "true" : "false");
        v.put(KEY_ERROR, error ? "true" : "false");
        v.put(KEY_DOCUMENT, Integer.toString(document));
        return v;
    }

    public void setFromData(IData data)
    {
        Values v = Values.use(data);
        if (v == null)
            return;
        start = v.getBoolean(KEY_START);
        complete = v.getBoolean(KEY_COMPLETE);
        error = v.getBoolean(KEY_ERROR);
        // A missing level falls back to 0, the "never" level.
        document = v.getInt(KEY_DOCUMENT, 0);
    }
}
