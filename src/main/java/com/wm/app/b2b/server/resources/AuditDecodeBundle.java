package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * The texts the audit logs show for their coded values: STATUS + the status of a service or
 * session record, TXSTATUS + the step of a guaranteed delivery job, NULLVALUE0 for an empty value.
 */
public class AuditDecodeBundle extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys are a prefix and the coded number, so a number with no row, such as STATUS3, has no
     * text; the numbers are not contiguous.
     */
    static final Object[][] contents = {
        { "STATUS0", "Unknown" },
        { "STATUS1", "Started" },
        { "STATUS2", "Completed" },
        { "STATUS4", "Failed" },
        { "STATUS64", "Expired" },

        { "TXSTATUS0", "Unknown" },
        { "TXSTATUS1", "Job manager started" },
        { "TXSTATUS2", "Job manager stopped" },
        { "TXSTATUS3", "Job manager disabled" },
        { "TXSTATUS4", "New job" },
        { "TXSTATUS5", "Job ended" },
        { "TXSTATUS6", "Job expired" },
        { "TXSTATUS14", "Job result returned" },
        { "TXSTATUS15", "Job result could not be returned" },
        { "TXSTATUS16", "Job running" },
        { "TXSTATUS17", "Job failed" },
        { "TXSTATUS18", "Job done" },
        { "TXSTATUS19", "Job restarted" },
        { "TXSTATUS20", "Pending job expired" },
        { "TXSTATUS21", "Job reset for retry after restart" },
        { "TXSTATUS22", "Job failed by restart" },

        { "NULLVALUE0", "N/A" },
    };
}
