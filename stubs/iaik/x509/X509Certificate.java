/*
 * Stand-in for the outside SSL toolkit's X.509 certificate, which cannot be had. Written for this
 * project; the work is handed on to java.security: the encoded certificate is read by the JDK's
 * X.509 certificate factory and every question is answered by the JDK's certificate.
 */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Because instances are java.security.cert.X509Certificate objects, they can go to any JDK API
 * that takes certificates; getExtension is the only method that builds a toolkit object, copying
 * each purpose identifier string and the critical flag from the JDK certificate into a new
 * ExtendedKeyUsage.
 */
public class X509Certificate extends java.security.cert.X509Certificate
{
    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException
    {
        this(new ByteArrayInputStream(encoded));
    }

    public X509Certificate(InputStream in) throws CertificateException
    {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * The extension of the given identifier, or null when the certificate has none. Only the
     * extended key usage extension is known.
     */
    public V3Extension getExtension(ObjectID id) throws X509ExtensionInitException
    {
        if (cert.getExtensionValue(id.getID()) == null) {
            return null;
        }
        // The toolkit's own class also returns objects for the other standard extensions, such as
        // basic constraints or key usage. In this stub, any such extension that the certificate
        // carries throws instead, while an extension the certificate lacks still gives null from
        // the check above.
        if (!ExtendedKeyUsage.oid.equals(id)) {
            throw new X509ExtensionInitException("Unsupported certificate extension " + id);
        }
        try {
            List<String> usage = cert.getExtendedKeyUsage();
            ObjectID[] ids = new ObjectID[usage == null ? 0 : usage.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = new ObjectID(usage.get(i));
            }
            ExtendedKeyUsage eku = new ExtendedKeyUsage(ids);
            Set<String> critical = cert.getCriticalExtensionOIDs();
            eku.setCritical(critical != null && critical.contains(id.getID()));
            return eku;
        } catch (CertificateParsingException e) {
            throw new X509ExtensionInitException(e.getMessage());
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN()
    {
        return cert.getIssuerX500Principal();
    }

    public Principal getSubjectDN()
    {
        return cert.getSubjectX500Principal();
    }

    public X500Principal getIssuerX500Principal()
    {
        return cert.getIssuerX500Principal();
    }

    public X500Principal getSubjectX500Principal()
    {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException
    {
        return cert.getExtendedKeyUsage();
    }

    public int getBasicConstraints()
    {
        return cert.getBasicConstraints();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException
    {
        return cert.getSubjectAlternativeNames();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key, sigProvider);
    }

    public String toString()
    {
        return cert.toString();
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}
