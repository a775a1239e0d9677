package com.wm.app.b2b.server;

/**
 * Thrown when a service is called through a port (listener) that does not give access to it.
 */
public class PortAccessException extends AccessException {

    private static final long serialVersionUID = 1L;

    public PortAccessException(String message) {
        super(message);
    }

    public PortAccessException(Class bundleClass, String bundleKey, String sourceID) {
        super(bundleClass, bundleKey, sourceID);
    }

    public PortAccessException(Class bundleClass, String bundleKey, String sourceID, String substitution) {
        // The single substitution goes in as a one-element array, so it fills the message's first
        // parameter ({0}).
        super(bundleClass, bundleKey, sourceID, new Object[] { substitution });
    }
}
