// Stand-in for the maker's central directory library (a certificate kept for a principal), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory.cert;

import java.security.cert.X509Certificate;

public interface ICertificate
{
    public String getID();

    public String getUsage();

    public X509Certificate getX509Certificate();
}
