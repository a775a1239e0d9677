package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Thrown when a request is refused access: bad credentials, an ACL that denies the user, an
 * unknown session, or a server that accepts no more requests.
 */
public class AccessException extends ServerException {

    /**
     * A fixed id keeps serialized instances readable by another build as long as the serialized
     * fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public AccessException() {
        super();
    }

    public AccessException(String message) {
        super(message);
    }

    public AccessException(Throwable t) {
        super(t);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceID) {
        super(bundleClass, bundleKey, sourceID);
    }

    /**
     * Wraps the single substitution in a one-element array and passes it to the array constructor,
     * so both build the message the same way.
     */
    public AccessException(Class bundleClass, String bundleKey, String sourceID, String substitution) {
        this(bundleClass, bundleKey, sourceID, new Object[] {substitution});
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }
}
