// Stand-in for the maker's central directory library (the certificate store), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory.cert;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ICertificateManager
{
    public ICertificateMapper getCertificateMapper();

    public ICertificate getCertificateByX509(X509Certificate cert);

    public List<ICertificate> getCertificatesByIssuerSerial(String issuer, String serialNumber, String usage);

    public List<ICertificate> getCertificatesBySKI(byte[] ski, String usage);

    public List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String usage);
}
