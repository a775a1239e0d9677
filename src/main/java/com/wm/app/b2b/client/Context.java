package com.wm.app.b2b.client;

import javax.net.ssl.SSLContext;

/**
 * The client side's connection context; here, what it reports of the SSL this runtime offers.
 */
public class Context
{
    /** No SSL. */
    public static final int SSL_NONE = 0;
    /** Strong (128-bit or longer) ciphers. */
    public static final int SSL_STRONG = 1;
    /** SSL with export-strength ciphers only. */
    public static final int SSL_EXPORT = 2;

    /**
     * The SSL the runtime supports: strong when a cipher suite of 128 bits or more is enabled.
     */
    public static int getSSLSupport()
    {
        try
        {
            String[] suites = SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites();
            // Suites are judged by name: TLS_AES_128_GCM_SHA256 contains "_128_" and counts as
            // strong.
            for (int i = 0; i < suites.length; i++)
                if (suites[i].indexOf("_128_") >= 0 || suites[i].indexOf("_256_") >= 0)
                    return SSL_STRONG;
            // Suites that are all shorter than 128 bits count as export strength.
            return suites.length > 0 ? SSL_EXPORT : SSL_NONE;
        }
        catch (Exception e)
        {
            // Any failure to get the default SSL context counts as no SSL.
            return SSL_NONE;
        }
    }
}
