package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.security.auth.Module;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * Checks a user name and password or, when both are absent, a SAML artifact carried by
 * ISCredentials. On success it stores the resolved user id and sets a success flag in the shared
 * state for later modules.
 */
public class BasicLoginModule extends SagAbstractLoginModule {

    // Shared key used to keep track if a previous LoginModule succeeded.
    protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";


    /** The userId of the authenticated user */
    private String userId;

    /**
     * constructor
     */
    public BasicLoginModule() {
    }


    @Override
    public boolean abort() throws LoginException {
        // If userId is null, then the login failed somewhere in the phase 1,
        // and this (canonicalized) userId is necessary in Commit phase 2.
        userId = null;
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        // If userId is null, then the login has not succeeded in the phase 1
        if(userId != null) {
            // Set before super.commit(), which runs next and may read it.
            createUserPrincipal = "true";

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

    @Override
    public boolean authenticate(SagCredentials userCreds) throws LoginException {
        boolean userPresent = true;
        boolean passwordPresent = true;

        String username = userCreds.getUserName();
        if (username == null || username.length() == 0)
            userPresent = false;

        // Password can only be accessed as a char array
        String password = null;
        if (userCreds.getPassword() == null)
            passwordPresent = false;
        else
            password = new String(userCreds.getPassword());
        // An empty password counts as absent, the same as a null one.
        if (password == null || password.length() == 0)
            passwordPresent = false;

        // Now check whether we have a user/password or not and do the right thing
        if (!userPresent && !passwordPresent) {
            // Only ISCredentials can carry a SAML artifact, so any other credentials without a
            // user name and password fail here. An empty artifact leaves userId null, which leads
            // to the PAM fallback below.
            if (!(userCreds instanceof ISCredentials))
                return false;
            String samlart = ((ISCredentials) userCreds).getSamlArt();

            if (samlart != null && samlart.length() > 0) 
                userId = UserManager.authenticateUser (SamlUtils.SAMLART_STRING, samlart);
        }
        else
            userId = UserManager.authenticateUser (username, password);

        // A null userId means the user manager rejected the login. When PAM is used, the module
        // registered for the token type gets a second try.
        if (userId == null) {
            if (AuthenticationManager.isPAMused()) {
                BasicToken token = new BasicToken(username, password);
                Module module = AuthenticationManager.getAuthenticationModule(token.getType());
                if (module == null)
                    return false;
                userId = module.processToken(token);
                if (userId == null)
                    return false;
                userCreds.setUserName(userId);
                JournalLogger.log(13, 12, 6, userId);
                // Both success paths set this flag. DefaultLoginModule reads the same key and
                // declines when it is "true".
                sharedState.put(IS_BASIC_LM_SUCCESS, "true");
                return true;
            } else
                return false;
        }

        // The credentials take the user id that was returned, which may not be exactly what the
        // caller typed.
        userCreds.setUserName(userId);

        // store indicator that at least the basic login module worked.
        sharedState.put(IS_BASIC_LM_SUCCESS,"true");

        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        userId = null;
        return true;
    }



}
