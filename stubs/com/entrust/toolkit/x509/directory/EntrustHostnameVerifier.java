// Stand-in for the Entrust toolkit's host name verifier, which cannot be had: a host matches a
// certificate name when equal to it (ignoring case), or when the name is a wildcard "*.domain" and
// the host is one label under that domain.
package com.entrust.toolkit.x509.directory;

public class EntrustHostnameVerifier
{
    public boolean verifyServer(String hostname, String[] certmap)
    {
        if (hostname == null || certmap == null)
            return false;
        String host = hostname.toLowerCase();
        for (int i = 0; i < certmap.length; i++)
        {
            if (certmap[i] == null)
                continue;
            String name = certmap[i].toLowerCase();
            if (name.equals(host))
                return true;
            if (name.startsWith("*.") && host.endsWith(name.substring(1))
                && host.indexOf('.') == host.length() - name.length() + 1)
                return true;
        }
        return false;
    }
}
