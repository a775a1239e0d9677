package com.wm.app.b2b.server.auth.saml;

/**
 * A failure of the server's security token service, unchecked so it passes through the STS
 * interfaces that declare other exceptions.
 */
public class ISTrustException extends RuntimeException {

    /**
     * Fixed serialization version; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public ISTrustException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null if the cause is null.
     */
    public ISTrustException(Throwable cause) {
        super(cause);
    }

    public ISTrustException(String message, Throwable cause) {
        super(message, cause);
    }
}
