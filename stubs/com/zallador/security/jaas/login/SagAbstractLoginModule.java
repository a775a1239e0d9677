// Stand-in for the maker's JAAS support library (login module base): fetches the caller's
// credentials through the callback handler, shares them with the other modules of the login under
// "com.zallador.security.jaas.sagcredentials", and lets the subclass decide in authenticate(). On
// commit it adds a user principal for the credentials' user name when the subclass asked for one.
package com.zallador.security.jaas.login;

import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class SagAbstractLoginModule implements LoginModule
{
    public static final String SHARED_CREDENTIALS_KEY = "com.zallador.security.jaas.sagcredentials";

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map sharedState;
    protected Map options;
    /** "true" when commit is to add a user principal to the subject. */
    protected String createUserPrincipal = "false";
    protected boolean succeeded;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        initConfiguration();
    }

    public boolean login() throws LoginException
    {
        SagCredentials creds = (SagCredentials) sharedState.get(SHARED_CREDENTIALS_KEY);
        if (creds == null)
        {
            if (callbackHandler == null)
                throw new LoginException("No callback handler to get the credentials from");
            SagCallbackHandler.CredentialsCallback cb = new SagCallbackHandler.CredentialsCallback();
            try
            {
                callbackHandler.handle(new Callback[] { cb });
            }
            catch (Exception e)
            {
                LoginException le = new LoginException(e.toString());
                le.initCause(e);
                throw le;
            }
            creds = cb.getCredentials();
            if (creds == null)
                return false;
            sharedState.put(SHARED_CREDENTIALS_KEY, creds);
        }
        succeeded = authenticate(creds);
        return succeeded;
    }

    public boolean commit() throws LoginException
    {
        if ("true".equals(createUserPrincipal))
        {
            SagCredentials creds = (SagCredentials) sharedState.get(SHARED_CREDENTIALS_KEY);
            String name = creds == null ? null : creds.getUserName();
            if (name != null && subject.getPrincipals(SagUserPrincipal.class).isEmpty())
            {
                SagUserPrincipal p = new SagUserPrincipal();
                p.setAuthenticated(true);
                p.setName(name);
                subject.getPrincipals().add(p);
            }
        }
        return true;
    }

    protected abstract void initConfiguration();

    protected abstract boolean authenticate(SagCredentials userCreds) throws LoginException;
}
