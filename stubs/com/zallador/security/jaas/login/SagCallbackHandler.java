// Stand-in for the maker's JAAS support library (callback handler): answers the login modules'
// callbacks from the credentials it was made with - the whole credentials object through
// CredentialsCallback, or the name and password through the standard JAAS callbacks.
package com.zallador.security.jaas.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SagCallbackHandler implements CallbackHandler
{
    /** Asks the handler for the credentials object itself. */
    public static class CredentialsCallback implements Callback
    {
        private SagCredentials credentials;

        public SagCredentials getCredentials()
        {
            return credentials;
        }

        public void setCredentials(SagCredentials credentials)
        {
            this.credentials = credentials;
        }
    }

    private SagCredentials credentials;

    public SagCallbackHandler(SagCredentials credentials)
    {
        this.credentials = credentials;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (int i = 0; i < callbacks.length; i++)
        {
            Callback cb = callbacks[i];
            if (cb instanceof CredentialsCallback)
                ((CredentialsCallback) cb).setCredentials(credentials);
            else if (cb instanceof NameCallback)
                ((NameCallback) cb).setName(credentials == null ? null : credentials.getUserName());
            else if (cb instanceof PasswordCallback)
                ((PasswordCallback) cb).setPassword(credentials == null ? null : credentials.getPassword());
            else
                throw new UnsupportedCallbackException(cb);
        }
    }
}
