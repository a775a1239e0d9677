package com.wm.app.b2b.server.audit.config;

/**
 * A fixed answer, for a logger no setting ever controlled.
 */
public class AuditDefaultEnabler implements AuditEnabler {

    private boolean enabled;

    public AuditDefaultEnabler(boolean enabled) {
        // Fixed here; isEnabled always returns this value.
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
