/*
 * Maps the first certificate of the client's X.509 chain to a user during JAAS phase one. When no
 * mapping exists and the pluggable authentication mechanism is in use, it falls back to that
 * module. Setting the "x509validationFailed" option to "true" makes the module decline at once.
 * commit adds a user principal only when userId was set, and abort and logout clear it.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.security.auth.Module;
import com.wm.util.JournalLogger;

import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

public class X509LoginModule extends SagAbstractLoginModule {

    /** The userId of the authenticated user */
    private String userId;


    /**
     * constructor
     */
    public X509LoginModule() {
    }


    @Override
    public boolean abort() throws LoginException {
        // If userId is null, then the login failed somewhere in the phase 1, and this
        // (canonicalized) userId is necessary in Commit phase 2.
        userId = null;
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        // If userId is null, then the login has not succeeded in the phase 1
        if(userId != null) {
            createUserPrincipal = "true";
            // The superclass commit runs first, and a principal is added afterwards only if the
            // subject still has none.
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
    }

    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        // A null or empty chain returns false, so other modules can handle the credentials.
        X509Certificate [] chain = userCreds.getX509CertChain();
        if (chain != null && chain.length > 0) {
	    // The comparison is case-sensitive; only the exact string "true" makes the module decline.
	    String validationFailed = (String)options.get("x509validationFailed");
	    if (validationFailed != null && "true".equals(validationFailed)) {
		JournalLogger.logInfo(15, 12);
		return false;
	    }
            // Only the leaf certificate, chain[0], is used for the mapping lookup.
            User user = CertificateManager.getMapping (chain[0]);
            if (user != null) {
                userId = user.getName();
                userCreds.setUserName(user.getName());
            }
            if (userId == null) {
                if (AuthenticationManager.isPAMused()) {
                    // The fallback token carries the whole chain, not just the leaf certificate.
                    X509Token token = new X509Token(userCreds.getX509CertChain());
                    Module module = AuthenticationManager.getAuthenticationModule(token.getType());
                    if (module == null)
                        return false;
                    // A null result from the module fails the login; otherwise the returned id
                    // becomes both userId and the credentials' user name.
                    userId = module.processToken(token);
                    if (userId == null)
                        return false;
                    userCreds.setUserName(userId);
                    JournalLogger.log(13, 12, 8, userId);
                    return true;
                } else
                    return false;
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean logout() throws LoginException {
        userId = null;
        return true;
    }


}
