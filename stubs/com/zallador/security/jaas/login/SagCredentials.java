// Stand-in for the maker's JAAS support library (login credentials): what a client presented to
// log in (a user name and password, an X.509 chain or a SAML assertion), handed from the caller to
// the login modules through SagCallbackHandler.
package com.zallador.security.jaas.login;

import java.security.cert.X509Certificate;

public class SagCredentials
{
    private String userName;
    private char[] password;
    private X509Certificate[] x509CertChain;
    private Object samlAssertion;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public char[] getPassword()
    {
        return password;
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    public X509Certificate[] getX509CertChain()
    {
        return x509CertChain;
    }

    public void setX509CertChain(X509Certificate[] chain)
    {
        this.x509CertChain = chain;
    }

    public Object getSamlAssertion()
    {
        return samlAssertion;
    }

    public void setSamlAssertion(Object assertion)
    {
        this.samlAssertion = assertion;
    }
}
