/*
 * Validates a SAML 1 or SAML 2 assertion carried in the login credentials during JAAS phase one,
 * then in commit records the user name in the shared credentials and gives the subject a user
 * principal. initConfiguration reads the "debug" and "verifySignature" options and loads the
 * message bundle before authenticate runs. authenticate checks the issuer, the signature and
 * trust, the time window with clock skew, and the holder-of-key certificate, and only the
 * sender-vouches path sets userId. commit acts only when userId was set, and abort and logout
 * clear it.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.saml.SAML1Info;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAMLInfo;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

import org.opensaml.SAMLAssertion;
import org.opensaml.saml2.core.Assertion;

public class SamlAssertLoginModule extends SagAbstractLoginModule {

    /** The userId of the authenticated user */
    private String userId;

    /**
     * Option key read in initConfiguration; the value "false" turns off the signature and trust
     * checks in authenticate.
     */
    private static final String VERIFY_SIGNATURE="verifySignature";
    private boolean _debug = false;
    private boolean verifySignature = true;

    /**
     * Loaded in initConfiguration and used to build every LoginException message; it stays null
     * until then.
     */
    private ResourceBundle bundle = null;
    private static String BUNDLE_NAME = null;
    static {
        // The bundle name is resolved once, when the class loads, and is shared by all instances.
        FacilityInfo f = FacilityInfo.lookup(12);
        BUNDLE_NAME = f.getBundleName();
    }


    /**
     * constructor
     */
    public SamlAssertLoginModule() {
    }


    @Override
    public boolean abort() throws LoginException {
        // If userId is null, then the login failed somewhere in the phase 1,
        // and this (canonicalized) userId is necessary in Commit phase 2.
        userId = null;
        return true;
    }

    /**
     * Phase two; it returns false when authenticate did not set userId, which includes the
     * holder-of-key path.
     */
    @Override
    public boolean commit() throws LoginException {
        // If userId is null, then the login has not succeeded in the phase 1
        if(userId != null) {
            createUserPrincipal = "true";

            // Add the user to the SagCredentials instance which is part of the shared data
            // Needed to store credentials in the session down below
            SagCredentials sagCreds = (SagCredentials) sharedState.get("com.zallador.security.jaas.sagcredentials");
            sagCreds.setUserName(userId);
            
            super.commit();

            // Add a user principal to the subject's principal set if none there
            if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
                SagUserPrincipal userPrincipal = new SagUserPrincipal();
                userPrincipal.setAuthenticated(true);
                userPrincipal.setName(userId);
                subject.getPrincipals().add(userPrincipal);
            }

            return true;
        }

        return false;
    }

    @Override
    protected void initConfiguration() {
        userId = null;
        // The match ignores case; a missing value or any value other than "true" turns debug off.
        String debugOption = (String)options.get("debug");
        if ("true".equalsIgnoreCase(debugOption)) {
            _debug = true;
        }
        else {
            _debug = false;
        } 

        String verifyOption = (String)options.get(VERIFY_SIGNATURE);
        // Only an explicit "false" turns verification off; a missing or unrecognised value keeps
        // it on.
        if ("false".equalsIgnoreCase(verifyOption)) {
            verifySignature = false;
        }
        else {
            verifySignature = true;
        } 

        bundle = BundleUtil.getBundle(BUNDLE_NAME);
    }

    @Override
    public boolean authenticate(SagCredentials userCreds) throws LoginException {
	// Other assertion types return false instead of throwing, so the next module can still try.
	Object samlObj = userCreds.getSamlAssertion();
	if (samlObj == null || 
	    !(samlObj instanceof SAMLAssertion || samlObj instanceof Assertion))
	    return false;

	try {
	    SAMLInfo samlInfo = null;
	    boolean saml2 = false;
	    if (samlObj instanceof SAMLAssertion) {
		samlInfo = new SAML1Info(samlObj);
	    }
	    else if (samlObj instanceof Assertion) {
	        samlInfo = new SAML2Info(samlObj);
		saml2 = true;
	    }
	    else {
		return false;
	    }

	    // A parse error held by the info wrapper is rethrown here, and the catch below turns it
	    // into a LoginException.
	    if (samlInfo.getException() != null)
		throw samlInfo.getException();

	    String samlTxt = saml2 ? "SAML2" : "SAML";

            if (_debug) {
	        if (samlInfo.getNotBefore() != null) {
		    JournalLogger.log(9999, 12, 4, 
				      "["+samlTxt+" Assertion] NotBefore is " + new Date(samlInfo.getNotBefore().longValue()));
	        }
                if (samlInfo.getNotOnOrAfter() != null) {
		    JournalLogger.log(9999, 12, 4, 
				      "["+samlTxt+" Assertion] NotOnOrAfter is " + new Date(samlInfo.getNotOnOrAfter().longValue()));
	        }
		JournalLogger.log(9999, 12, 4, "["+samlTxt+" Assertion] Issuer is "+ samlInfo.getIssuerName());
		JournalLogger.log(9999, 12, 4, "["+samlTxt+" Assertion] ID is "+ samlInfo.getAssertionID());

		if (samlInfo.getIssueInstant() != null) {
		    JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion]] Issue Instance is "+ new Date(samlInfo.getIssueInstant().longValue()));
	        }
	    }

	    // Get IS issuer info
	    String issuer = samlInfo.getIssuerName();
	    // An issuer with no configuration throws rather than returning false, so the login fails
	    // instead of moving on to another module.
	    SAMLIssuer issuerConfig = SAMLIssuerUtil.getSAMLIssuer(issuer);
	    if (issuerConfig == null) {
		JournalLogger.logError(25, 12, issuer);
		userCreds.setX509CertChain(null);
		throw new LoginException(BundleUtil.getString(bundle, "12.25", new Object[]{issuer}));
	    }

	    // Both the signature check and the trust check run only for a signed assertion, with
	    // verification on and a truststore alias configured. Unsigned assertions skip this block.
	    if (samlInfo.isSigned() && verifySignature) {
		    if (issuerConfig.getTruststoreAlias() != null) {
		    if (!samlInfo.verify(issuerConfig.getTruststoreAlias(), issuerConfig.getCertAlias())) {
			JournalLogger.logError(29, 12, issuer);
			userCreds.setX509CertChain(null);
			throw new LoginException(BundleUtil.getString(bundle, "12.29"));
		    } else if (_debug) {
			JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion] Signature verification suceeded for URI: " + samlInfo.getAssertionID());
		    }
		    if (!samlInfo.verifyTrust(issuerConfig.getTruststoreAlias(), issuerConfig.getCertAlias())) {
			JournalLogger.logError(29, 12, issuer);
			userCreds.setX509CertChain(null);
			throw new LoginException(BundleUtil.getString(bundle, "12.29"));
		    } else {
			if (_debug) {
			    JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion] Trust verification suceeded for URI: " + samlInfo.getAssertionID());
			}
		    }
		} 
	    }

	    // verify issue time
	    Long notbefore = samlInfo.getNotBefore();
	    if (notbefore != null) {
		Date current = new Date();
		// Skew is in milliseconds. With NotBefore 10:00:00 and a skew of 60000, a request at
		// 09:59:30 passes because it is not before 09:59:00, while one at 09:58:30 is rejected.
		if (current.getTime() < (notbefore.longValue() - issuerConfig.getClockSkew())) {
		    JournalLogger.logError(23, 12, current, new Date(notbefore.longValue()));
		    throw new LoginException(BundleUtil.getString(bundle, "12.23", new Object[] { current, new Date(notbefore.longValue())} ));
		} else if (_debug) {
		    JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion] NotBefore validation suceeded.");
		}
	    }

	    // verify condition
	    Long notafter = samlInfo.getNotOnOrAfter();
	    if (notafter != null) {
		Date current = new Date();
		// With NotOnOrAfter 10:00:00 and a skew of 60000, a request at 10:00:59 gives 09:59:59,
		// which is earlier, so it passes; at 10:01:00 it gives 10:00:00 and is rejected.
		if ((current.getTime() - issuerConfig.getClockSkew()) >= notafter.longValue()) {
		    JournalLogger.logError(24, 12, current, new Date(notafter.longValue()));
		    throw new LoginException(BundleUtil.getString(bundle, "12.24", new Object[] { current, new Date(notafter.longValue())} ));
		} else if (_debug) {
		    JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion] NotOnOrAfter validation suceeded.");
		}
	    }

	    // Holder-of-key: the assertion's first certificate must match the first certificate of any
	    // chain already in the credentials. The assertion's chain then replaces that chain, and
	    // the method returns true without setting userId.
	    X509Certificate [] certs = samlInfo.getCerts();
	    if (certs != null) {
		X509Certificate [] signCerts = userCreds.getX509CertChain();
		if (signCerts != null) {
		    if (!SamlUtils.compareCerts(certs[0], signCerts[0])) {
			JournalLogger.logError(30, 12);
			throw new LoginException(BundleUtil.getString(bundle, "12.30"));
		    }
		}
		if (_debug) {
		    JournalLogger.log(9999, 12, 4,"["+samlTxt+" Assertion] Subject-KeyInfo Certificate DN is: " + certs[0].getSubjectDN().toString());
		}
		userCreds.setX509CertChain(certs);
		return true;
	    }
	    // Without certificates, only sender-vouches assertions are accepted, and the named user
	    // must exist; that user's stored name becomes userId.
	    if (!samlInfo.isSenderVouches())
		return false;
		
	    User user = UserManager.getUser(samlInfo.getUsername());
	    if (user == null)
		return false;
	    userId = user.getName(); 
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    LoginException le = new LoginException(e.getLocalizedMessage());
	    le.setStackTrace(e.getStackTrace());
	    throw le;
	}
    }
    
 	    
    @Override
    public boolean logout() throws LoginException {
        userId = null;
        return true;
    }

    /**
     * Takes the text from index 3 up to the first comma, so "uid=abc,ou=users" gives "abc".
     */
    private static String getUid(String loginName) {
	if (loginName == null || loginName.length() == 0)
	    return null;
	int index = loginName.indexOf(',');
	return loginName.substring(3, index);
    }
}
