/*
 * Parses an OpenSAML 2 assertion into the SAMLInfo fields and checks its signature. The
 * constructor takes the validity window from Conditions, falling back to the first subject
 * confirmation data. It then branches on the first confirmation method: sender-vouches yields a
 * username and name qualifier, and anything else yields certificates from the key info. Exceptions
 * during parsing are stored, not thrown. verify validates the XML signature against a key info or
 * key store certificate, and verifyTrust compares the signing certificate with a stored one.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.rahas.impl.util.SAML2KeyInfo;
import org.apache.rahas.impl.util.SAML2Utils;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;

/**
 * Wrapper for parsing valuable information from an incoming SAML assertion
 */
public class SAML2Info extends SAMLInfo {
    private Assertion assertion = null;
    
    /**
     * Confirmation method URIs from the SAML 2.0 core standard. SAML2TokenIssuer writes the
     * sender-vouches value, and this class reads it back to take the username path.
     */
    public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
    public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches"; 

    /**
     * Store the SAMLAssertion object and parse the various objects
     *
     * @param samlObject
     */
    public SAML2Info(Object samlObject) {
        super(samlObject);
        
        if(samlObject == null || !(samlObject instanceof Assertion)) {
            return;
        }
        try {
            assertion = (Assertion)samlObject;
            
            
            // An assertion without an Issuer element fails here and the exception is recorded, so
            // no later field is set.
            setIssuerName(assertion.getIssuer().getValue());
            
            Conditions conditions = assertion.getConditions();
            // Conditions wins even when it has neither bound; the subject confirmation data is
            // read only when the Conditions element is absent altogether.
            if(conditions != null) {
                setNotBefore(conditions.getNotBefore() != null ? conditions.getNotBefore().getMillis() : null);
                setNotOnOrAfter(conditions.getNotOnOrAfter() != null ? conditions.getNotOnOrAfter().getMillis() : null);
            }
            else {
                Subject subject = assertion.getSubject();
                if(subject != null) {
                    List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
                    if(subjectConfirmations != null && subjectConfirmations.size() > 0) {
                        SubjectConfirmationData subjectConfirmationData = subjectConfirmations.get(0).getSubjectConfirmationData();
                        if(subjectConfirmationData != null) {
                            setNotBefore(subjectConfirmationData.getNotBefore() != null ? subjectConfirmationData.getNotBefore().getMillis() : null);
                            setNotOnOrAfter(subjectConfirmationData.getNotOnOrAfter() != null ? subjectConfirmationData.getNotOnOrAfter().getMillis() : null);
                        }
                    }
                }
            }
            
            setAssertionID(assertion.getID());
            setSigned(assertion.isSigned());
            // Unlike the other timestamps, the issue instant is read without a null check, so it
            // must be present for parsing to finish.
            setIssueInstant(assertion.getIssueInstant().getMillis());
            
            Subject subject = assertion.getSubject();
            SubjectConfirmation subjectConfirmation = null;
            String methodType = null;
            if(subject != null) {
                List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
                if(subjectConfirmations != null && subjectConfirmations.size() > 0) {
                    subjectConfirmation = subjectConfirmations.get(0);
                }
            }
            if(subjectConfirmation != null) {
                methodType = subjectConfirmation.getMethod();
            }
            // Only the first subject confirmation decides the branch. With no subject or no
            // confirmation, methodType stays null and the certificate branch runs.
            if(CONFIRM_METHOD_SENDER_VOUCHES.equals(methodType)) {
                
                // subject cannot be null here, because a matching method could only have come from
                // it.
                NameID nameID = subject.getNameID();
                setNameQualifier(nameID.getNameQualifier());
                setUsername(nameID.getValue());
                setSenderVouches(true);
            }
            else {
                // Every method other than sender-vouches, including holder-of-key and a missing
                // method, lands here; certs come from the key info that the Rahas helper resolves
                // with no crypto or callback handler.
                SAML2KeyInfo keyinfo = SAML2Utils.getSAML2KeyInfo(assertion, null, null);
                setCerts(keyinfo.getCerts());
            }
        }
        catch(Exception e) {
            setException(e);
        }
    }

    @Override
    public boolean verify(String truststoreAlias, String certAlias) throws Exception {
        Signature signature = assertion.getSignature();
        // With no signature the method returns true at once. Otherwise the profile validator first
        // checks that the signature's structure fits the SAML signature profile and throws on
        // failure.
        if(signature == null) {
            return true;
        }
        SAMLSignatureProfileValidator validator = new SAMLSignatureProfileValidator();
        validator.validate(signature);
        X509Certificate signingCert = null;
        KeyInfo keyInfo = signature.getKeyInfo();
        if(keyInfo != null) {
            List<X509Certificate> keyInfoCerts = KeyInfoHelper.getCertificates(keyInfo);
            if(keyInfoCerts != null && !keyInfoCerts.isEmpty()) {
                signingCert = keyInfoCerts.get(0);
            }
        }
        // The first certificate in the signature's own KeyInfo is preferred. The key store
        // certificate named by the aliases is only the fallback, and with neither the result is
        // false.
        if(signingCert == null && truststoreAlias != null) {
            Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
            if(cert != null) {
                signingCert = new iaik.x509.X509Certificate(cert.getEncoded());
            }
        }
        if(signingCert == null) {
            return false;
        }
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(signingCert);
        SignatureValidator signatureValidator = new SignatureValidator(credential);
        // validate throws when the signature does not verify with the certificate's public key, so
        // reaching the return means it matched.
        signatureValidator.validate(signature);
        return true;
    }

    @Override
    public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception {
        X509Certificate cert1 = null;
        X509Certificate cert2 = null;
        if(truststoreAlias != null) {
            Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
            cert1 = new iaik.x509.X509Certificate(cert.getEncoded());
            Signature signature = assertion.getSignature();
            if(signature != null) {
                KeyInfo keyInfo = signature.getKeyInfo();
                // Takes the first certificate of the first X509Data; a signature without KeyInfo
                // or X509Data throws here instead of returning false.
                X509Data x509Data = keyInfo.getX509Datas().iterator().next();
                org.opensaml.xml.signature.X509Certificate x509Certificate = x509Data.getX509Certificates().iterator().next();
                cert2 = new iaik.x509.X509Certificate(KeyInfoHelper.getCertificate(x509Certificate).getEncoded());
                return SamlUtils.compareCerts(cert1, cert2);
            }
            else {
                return true;
            }
        }
        return false;
    }

}
