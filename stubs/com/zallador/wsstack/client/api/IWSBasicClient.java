/* Stand-in for the maker's web service stack layer (not available): a client of one service. */
package com.zallador.wsstack.client.api;

import javax.xml.namespace.QName;

public interface IWSBasicClient
{
    public IWSOptions getWSOptions();

    public void setOptions(IWSOptions options);

    public void engageModule(QName module) throws WSClientException;

    public boolean isEngaged(String module);
}
