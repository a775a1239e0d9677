/*
 * Wraps an OpenSAML 1.x assertion and copies its issuer, validity window, ID, issue instant,
 * signed flag and any subject key certificate into the shared SAMLInfo fields. Parsing errors are
 * stored through setException instead of being thrown, so callers must check getException after
 * construction. verify checks the assertion signature, and verifyTrust compares the embedded
 * certificate with one from the key store manager.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.apache.xml.security.keys.KeyInfo;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLSubject;

public class SAML1Info extends SAMLInfo {
    private SAMLAssertion assertion = null;

    public SAML1Info(Object samlObject) {
        super(samlObject);
        // Any other object type leaves assertion null and every parsed field at its default,
        // though the superclass still keeps the raw object.
        if(samlObject == null || !(samlObject instanceof SAMLAssertion)) {
            return;
        }
        try {
            assertion = (SAMLAssertion)samlObject;
            setIssuerName(assertion.getIssuer());
            setNotBefore(assertion.getNotBefore() != null ? assertion.getNotBefore().getTime() : null);
            setNotOnOrAfter(assertion.getNotOnOrAfter() != null ? assertion.getNotOnOrAfter().getTime() : null);
            setAssertionID(assertion.getId());
            setIssueInstant(assertion.getIssueInstant() != null ? assertion.getIssueInstant().getTime() : null);
            setSigned(assertion.isSigned());
            // Only the first statement is read, and it is cast to an authentication statement; an
            // empty statement list or another statement type throws here and is recorded as the
            // exception.
            SAMLAuthenticationStatement samlStatement = (SAMLAuthenticationStatement)assertion.getStatements().next();
            SAMLSubject subject = samlStatement.getSubject();
            KeyInfo key = (KeyInfo)subject.getNativeKeyInfo();
            if(key != null) {
                X509Certificate cert = key.getX509Certificate();
                setCerts(new X509Certificate[] { cert });
            }
        }
        catch(Exception e) {
            setException(e);
        }
    }

    @Override
    public boolean verify(String keystoreAlias, String certAlias) throws Exception {
        @SuppressWarnings("unchecked")
        Iterator iterator = assertion.getX509Certificates();
        // Certificates embedded in the assertion take precedence: verify() with no argument checks
        // the signature against them. The named key store certificate is used only when the
        // assertion has none.
        if(iterator.hasNext()) {
            assertion.verify();
            return true;
        }
        if(keystoreAlias != null) {
            Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(keystoreAlias, certAlias);
            assertion.verify(cert);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception {
        X509Certificate cert1 = null;
        X509Certificate cert2 = null;
        if(truststoreAlias != null) {
            Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
            cert1 = new iaik.x509.X509Certificate(cert.getEncoded());
            if(assertion.getX509Certificates().hasNext()) {
                java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate)assertion.getX509Certificates().next();
                cert2 = new iaik.x509.X509Certificate(x509Certificate.getEncoded());
                return SamlUtils.compareCerts(cert1, cert2);
            }
            else {
                return true;
            }
        }
        return false;
    }
    
    
}
