/*
 * Stand-in for the outside security toolkit's host name verifier, which cannot be had. Written for
 * this project: a host name matches a certificate name equal to it, ignoring case, or a wildcard
 * name ("*.example.org") whose "*" stands for exactly the host's first label.
 */
package com.entrust.toolkit.x509.directory;

public class EntrustHostnameVerifier
{
    public boolean verifyServer(String hostname, String[] certNames)
    {
        if (hostname == null || certNames == null) {
            return false;
        }
        String host = hostname.toLowerCase();
        for (int i = 0; i < certNames.length; i++) {
            if (certNames[i] != null && matches(host, certNames[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String host, String name)
    {
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return host.equals(name);
    }
}
