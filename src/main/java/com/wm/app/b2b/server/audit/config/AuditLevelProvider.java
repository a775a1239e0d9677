package com.wm.app.b2b.server.audit.config;

/**
 * The service loggers were controlled by the obsolete watt.server.auditLog setting, which named a
 * level (perSvc, brief, verbose) or turned service auditing off.
 */
public class AuditLevelProvider implements AuditEnabler {

    static final String SERVICE_LOG_PROP = "watt.server.auditLog";
    static final String OFF = "off";
    static final String DEFAULT_LEVEL = "perSvc";
    static final String[] LEVELS = {"perSvc", "brief", "verbose"};

    private String property;

    public AuditLevelProvider(String property) {
        this.property = property;
    }

    /**
     * Enabled unless the setting says off (or false).
     */
    public boolean isEnabled() {
        // Read on each call, so a change to the property takes effect at once.
        String value = System.getProperty(property);
        if (value == null) {
            return true;
        }
        value = value.trim();
        // Trimmed and case-insensitive, so " OFF " is off. Any other value, a level or not, means
        // enabled.
        return !(OFF.equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
    }

    /**
     * The level the obsolete setting names, or perSvc.
     */
    public static String getLevel() {
        String value = System.getProperty(SERVICE_LOG_PROP);
        if (value != null) {
            for (int i = 0; i < LEVELS.length; i++) {
                // Case is ignored, but the listed spelling is returned: "VERBOSE" gives "verbose".
                // An unknown value falls through to perSvc.
                if (LEVELS[i].equalsIgnoreCase(value.trim())) {
                    return LEVELS[i];
                }
            }
        }
        return DEFAULT_LEVEL;
    }
}
