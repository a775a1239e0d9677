// Stand-in for the maker's central directory library (the certificate-to-principal mappings), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory.cert;

import com.talrero.sc.directory.IDirectoryPrincipal;

import java.util.List;

public interface ICertificateMapper
{
    public IDirectoryPrincipal getMappingByCertificateID(String certificateID, String usage);

    /** The certificates mapped to the principal (by id or name) for the usage (null: any). */
    public List<ICertificate> getMappingsByPrincipalID(String principal, String usage);
}
