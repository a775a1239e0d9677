package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

/**
 * Which security events the security audit log records, from config/secAudit.cnf: auditOnStartup
 * ("true" to record events while the server starts) and, per event type (AUTHENTICATION,
 * AUTHORIZATION, PASSWORDS, ...), which results to record: "SUCCESS", "FAILURE", "BOTH" or
 * "NONE". A missing file or type records everything.
 */
public class SecurityEventConf {

    public static final String CONFIG_FILE = "secAudit.cnf";

    private static SecurityEventConf gInstance;

    private IData conf;

    SecurityEventConf(IData conf) {
        this.conf = conf;
    }

    /**
     * The file is read only once and the result is cached. Later edits to it are not seen by this
     * class.
     */
    public static synchronized SecurityEventConf getInstance() {
        if (gInstance == null) {
            IData data = null;
            try {
                File f = new File(Server.getConfDir(), CONFIG_FILE);
                if (f.exists()) data = new IDataXMLCoder().readFromFile(f);
            } catch (Exception e) {
                // An unreadable file is treated like a missing one, so every event is recorded.
                data = null;
            }
            gInstance = new SecurityEventConf(data);
        }
        return gInstance;
    }

    private String get(String key, String dflt) {
        if (conf == null) return dflt;
        IDataCursor c = conf.getCursor();
        try {
            // A key that is present but has a null value also gives the default.
            return c.first(key) && c.getValue() != null ? c.getValue().toString() : dflt;
        } finally {
            c.destroy();
        }
    }

    public String getAuditOnStartup() {
        return get("auditOnStartup", "true");
    }

    /**
     * Comparisons ignore case. A setting of "FAILURE" records only results equal to "failure", and
     * any other setting records only a result spelled the same way.
     */
    public boolean isEventAllowed(String type, String result) {
        String which = get(type, "BOTH");
        if ("BOTH".equalsIgnoreCase(which)) return true;
        if ("NONE".equalsIgnoreCase(which)) return false;
        return which.equalsIgnoreCase(result);
    }
}
