// Stand-in for the maker's central directory library (a session on the directory), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

import com.talrero.sc.directory.cert.ICertificateManager;

import java.util.List;

public interface IDirectorySession
{
    public IDirectoryPrincipal lookupPrincipalByName(String name, int type);

    public IDirectoryPrincipal lookupPrincipalByDN(String dn, int type);

    /** The user, or null when the name is unknown or the password wrong. */
    public IDirectoryUser authenticateUser(String name, String password) throws DirectoryException;

    public List<IDirectoryRole> getRoleMembership(String principalID);

    public List<IDirectoryGroup> getGroupMembership(String principalID);

    public List<IDirectoryService> listDirectoryServices();

    public List<IDirectoryRole> listRoles();

    public IDirectoryPagingCookie createPagingCookie(String directoryID);

    public void destroyPagingCookie(IDirectoryPagingCookie cookie);

    public List<IDirectoryPrincipal> searchDirectory(String directoryID, int type, DirectorySearchQuery query,
                                                     IDirectoryPagingCookie cookie);

    public ICertificateManager getCertificateManager();
}
