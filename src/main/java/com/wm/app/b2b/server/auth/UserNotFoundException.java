package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.AccessException;

/**
 * Thrown when authentication names a user that no user store knows.
 */
public class UserNotFoundException extends AccessException {

    /**
     * Fixed serialization version; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public UserNotFoundException(Class bundleClass, String bundleKey, String sourceID) {
        super(bundleClass, bundleKey, sourceID);
    }
}
