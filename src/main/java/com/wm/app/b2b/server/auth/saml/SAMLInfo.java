/*
 * Holds values parsed from a SAML assertion of either version as plain fields with getters and
 * setters, plus the raw object passed to the constructor. Subclasses fill the fields in their
 * constructors and implement verify and verifyTrust. Any field the parse did not reach stays null
 * or false, and a parsing failure is kept in the exception field instead of being thrown.
 */
package com.wm.app.b2b.server.auth.saml;

import java.security.cert.X509Certificate;

/**
 * Wrapper for parsing valuable information from an incoming SAML assertion
 */
public abstract class SAMLInfo {

    private String issuerName;
    /**
     * Times are epoch milliseconds; null means the assertion gave no such bound.
     */
    private Long notBefore = null;
    private Long notOnOrAfter = null;
    /**
     * Filled only from key info, so it stays null on the SAML 2 sender-vouches path.
     */
    private X509Certificate[] certs;
    /**
     * Set when a subclass constructor caught an error. Fields set before the failure keep their
     * values, and later ones keep their defaults.
     */
    private Exception exception;
    private String assertionID;
    private Long issueInstant = null;
    private Object samlObject;
    private boolean signed = false;
    /**
     * nameQualifier, username and senderVouches are set only on the SAML 2 sender-vouches path.
     */
    private String nameQualifier = null;
    private String username = null;
    private boolean senderVouches = false;

    /**
     * Store the SAML object
     *
     * @param samlObject
     */
    public SAMLInfo(Object samlObject) {
        setSamlObject(samlObject);
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public Long getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Long notBefore) {
        this.notBefore = notBefore;
    }

    public Long getNotOnOrAfter() {
        return notOnOrAfter;
    }

    public void setNotOnOrAfter(Long notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
    }

    public X509Certificate[] getCerts() {
        return certs;
    }

    public void setCerts(X509Certificate[] x509Certificates) {
        this.certs = x509Certificates;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public void setAssertionID(String assertionID) {
        this.assertionID = assertionID;
    }

    public String getAssertionID() {
        return assertionID;
    }

    public void setIssueInstant(Long issuerInstant) {
        this.issueInstant = issuerInstant;
    }

    public Long getIssueInstant() {
        return issueInstant;
    }

    /**
     * The shown implementations return false when no certificate is available to check against,
     * such as when the store alias is null. A signature that fails verification throws instead.
     */
    public abstract boolean verify(String keystoreAlias, String certAlias) throws Exception;
    public abstract boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception;

    public void setSamlObject(Object samlObject) {
        this.samlObject = samlObject;
    }

    public Object getSamlObject() {
        return samlObject;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
    
    public boolean isSigned() {
        return signed;
    }

    public String getNameQualifier() {
        return nameQualifier;
    }

    public void setNameQualifier(String nameQualifier) {
        this.nameQualifier = nameQualifier;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isSenderVouches() {
        return senderVouches;
    }

    public void setSenderVouches(boolean senderVouches) {
        this.senderVouches = senderVouches;
    }

}
