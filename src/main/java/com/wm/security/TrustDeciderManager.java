package com.wm.security;

/**
 * Makes the trust deciders that judge peer certificates, and keeps the key and certificate chain
 * this side presents.
 */
public abstract class TrustDeciderManager {

    /**
     * Null until setKeyAndCert runs; the object is kept as given, not copied.
     */
    private Object keyAndCert;

    public abstract Object createTrustDecider();

    public void setKeyAndCert(Object kac) {
        keyAndCert = kac;
    }

    public Object getKeyAndCert() {
        return keyAndCert;
    }
}
