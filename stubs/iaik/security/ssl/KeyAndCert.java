// Stand-in for the IAIK SSL library's key and certificate pair, which cannot be had: a private key
// with its certificate chain, the holder's certificate first.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert
{
    private X509Certificate[] chain;
    private PrivateKey key;

    public KeyAndCert(X509Certificate[] chain, PrivateKey key)
    {
        this.chain = chain;
        this.key = key;
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }

    public PrivateKey getPrivateKey()
    {
        return key;
    }
}
