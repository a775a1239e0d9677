/* Stand-in for the maker's web service stack layer (not available): the credentials a request came with on its transport (HTTP headers, client certificates). */
package com.zallador.wsstack.jaas;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportCredentials
{
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private X509Certificate[] certificateChain;

    public void addHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void setCertificateChain(X509Certificate[] chain)
    {
        this.certificateChain = chain;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }
}
