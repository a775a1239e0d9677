/* Stand-in for the maker's web service stack layer (not available): a client of a service described by a WSDL, with its policies. */
package com.zallador.wsstack.client.api;

import java.io.InputStream;

import javax.xml.namespace.QName;

public interface IWSStaxClient extends IWSBasicClient
{
    public IWSOperationClient createClient(QName operation) throws WSClientException;

    public void removeAllPolicies(boolean b);

    /** Adds a WS-Policy the calls must follow; a security policy engages the security module. */
    public void setPolicy(InputStream policy, boolean b) throws WSClientException;
}
