package com.wm.app.b2b.server.audit.config;

/**
 * The answer of an obsolete true/false server setting; an unset setting gives the default (true
 * unless another is named).
 */
public class AuditPropertyEnabler implements AuditEnabler {

    private String property;
    private boolean defaultValue;

    public AuditPropertyEnabler(String property) {
        this(property, true);
    }

    public AuditPropertyEnabler(String property, boolean defaultValue) {
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public boolean isEnabled() {
        String value = System.getProperty(property);
        // A blank value counts as unset.
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        // Only "true", in any case, is true. Any other word, such as "yes", is false, not the
        // default.
        return Boolean.valueOf(value.trim()).booleanValue();
    }
}
