// Stand-in for the IAIK SSL library's socket, which cannot be had: an SSL socket of the JDK's
// JSSE, so code that tests for one finds the JSSE sockets the server accepts.
package iaik.security.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class SSLSocket extends javax.net.ssl.SSLSocket
{
    /** The peer's certificate chain, or null when the peer sent none. */
    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            java.security.cert.Certificate[] certs = getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = (X509Certificate) certs[i];
            return chain;
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }
}
