/* Stand-in for the maker's web service stack layer (not available): the options of a client call. */
package com.zallador.wsstack.client.api;

public interface IWSOptions
{
    public void setTo(String address);

    public void setProperty(String name, Object value);

    public Object getProperty(String name);

    public void setTimeoutMs(Long millis);

    public void setHttpHeader(String name, String value);

    public void setExceptionToBeThrownOnSOAPFault(boolean b);
}
