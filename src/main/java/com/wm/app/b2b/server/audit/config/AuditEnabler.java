package com.wm.app.b2b.server.audit.config;

/**
 * Tells whether a logger with no stored default is enabled.
 */
public interface AuditEnabler {

    /**
     * The shown implementations give either a fixed value or a system property read on each call.
     */
    public boolean isEnabled();
}
