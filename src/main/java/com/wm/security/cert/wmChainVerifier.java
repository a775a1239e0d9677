package com.wm.security.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Verifies certificate chains: each certificate is valid now and signed by the next, and the
 * chain ends at (or is issued by) a trusted certificate. The default verifier trusts the JVM's
 * certificate authorities (its cacerts).
 */
public class wmChainVerifier
{
    /**
     * Lookups use equals, so a chain certificate matches only an equal certificate.
     */
    private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();

    public wmChainVerifier()
    {
    }

    /** A verifier trusting the JVM's certificate authorities. */
    public static wmChainVerifier getDefault()
    {
        wmChainVerifier v = new wmChainVerifier();
        // The default truststore file of the running JVM.
        String path = System.getProperty("java.home") + "/lib/security/cacerts";
        try
        {
            InputStream in = new FileInputStream(path);
            try
            {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // A null password loads the certificates without checking the store's integrity.
                ks.load(in, null);
                for (Enumeration e = ks.aliases(); e.hasMoreElements();)
                {
                    Object c = ks.getCertificate((String) e.nextElement());
                    if (c instanceof X509Certificate)
                        v.addTrustedCertificate((X509Certificate) c);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // no authorities to trust
        }
        return v;
    }

    public void addTrustedCertificate(X509Certificate cert)
    {
        trusted.add(cert);
    }

    /** Each certificate is valid now and signed by the next one; fails with the reason when not. */
    public boolean verifyChain(X509Certificate[] chain) throws CertificateException
    {
        // A null or empty chain answers false without throwing.
        if (chain == null || chain.length == 0)
            return false;
        for (int i = 0; i < chain.length; i++)
        {
            // An expired or not yet valid certificate throws here instead of answering false.
            chain[i].checkValidity();
            // The last certificate has no next one, so its signature is not checked here.
            if (i + 1 < chain.length)
            {
                try
                {
                    chain[i].verify(chain[i + 1].getPublicKey());
                }
                catch (Exception e)
                {
                    // Signature failures are rethrown as CertificateException carrying only the
                    // message text.
                    throw new CertificateException(e.toString());
                }
            }
        }
        return true;
    }

    /** The chain holds a trusted certificate, or its last certificate is signed by one. */
    public boolean isTrustedChain(X509Certificate[] chain)
    {
        if (chain == null || chain.length == 0)
            return false;
        for (int i = 0; i < chain.length; i++)
        {
            // A trusted certificate anywhere in the chain is enough.
            if (trusted.contains(chain[i]))
                return true;
        }
        X509Certificate last = chain[chain.length - 1];
        for (X509Certificate t : trusted)
        {
            // Only authorities whose subject is the issuer of the last certificate are tried.
            if (!t.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
                continue;
            try
            {
                // A failed signature check moves on to the next authority with that subject.
                last.verify(t.getPublicKey());
                return true;
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }
}
