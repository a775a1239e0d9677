// Stand-in for the maker's central directory library (a session): principals live in
// DIR_PRINCIPAL (ID, DIRECTORY, NAME, DN, PTYPE 0 user / 1 group / 2 role, PWHASH = hex SHA-256 of
// "name:password"), memberships in DIR_MEMBER (MEMBER_ID in CONTAINER_ID) and certificates in
// DIR_CERT (ID, PRINCIPAL_ID, USAGE_NAME, CERT_DATA = base64 DER). The tables are made by
// MWSLibrary.init.
package com.talrero.sc.directory.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.mws.MWSLibrary;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class JdbcDirectorySession implements IDirectorySession, ICertificateManager, ICertificateMapper
{
    private static final String COLS = "ID, NAME, DN, PTYPE, DIRECTORY";

    /** Hex SHA-256 of "name:password", as PWHASH holds it. */
    public static String hashPassword(String name, String password)
    {
        try
        {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((name + ":" + password).getBytes("UTF-8"));
            return new BigInteger(1, d).toString(16);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private List<JdbcPrincipal> query(String sql, Object[] args)
    {
        List<JdbcPrincipal> list = new ArrayList<JdbcPrincipal>();
        try
        {
            Connection con = MWSLibrary.getConnection();
            try
            {
                PreparedStatement ps = con.prepareStatement(sql);
                for (int i = 0; i < args.length; i++)
                    ps.setObject(i + 1, args[i]);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    list.add(new JdbcPrincipal(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4),
                                               rs.getString(5)));
                ps.close();
            }
            finally
            {
                con.close();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Directory query failed: " + e.getMessage(), e);
        }
        return list;
    }

    private static <T> T first(List list)
    {
        return list.isEmpty() ? null : (T) list.get(0);
    }

    public IDirectoryPrincipal lookupPrincipalByName(String name, int type)
    {
        return first(query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE NAME = ? AND PTYPE = ?",
                           new Object[] { name, Integer.valueOf(type) }));
    }

    public IDirectoryPrincipal lookupPrincipalByDN(String dn, int type)
    {
        return first(query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE DN = ? AND PTYPE = ?",
                           new Object[] { dn, Integer.valueOf(type) }));
    }

    public IDirectoryUser authenticateUser(String name, String password) throws DirectoryException
    {
        if (name == null || password == null)
            return null;
        try
        {
            return first(query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE NAME = ? AND PTYPE = 0 AND PWHASH = ?",
                               new Object[] { name, hashPassword(name, password) }));
        }
        catch (IllegalStateException e)
        {
            throw new DirectoryException(e.getMessage(), e.getCause());
        }
    }

    private List membership(String principalID, int type)
    {
        return query("SELECT P.ID, P.NAME, P.DN, P.PTYPE, P.DIRECTORY FROM DIR_PRINCIPAL P, DIR_MEMBER M "
                     + "WHERE M.MEMBER_ID = ? AND P.ID = M.CONTAINER_ID AND P.PTYPE = ? ORDER BY P.NAME",
                     new Object[] { principalID, Integer.valueOf(type) });
    }

    public List<IDirectoryRole> getRoleMembership(String principalID)
    {
        return membership(principalID, IDirectoryPrincipal.TYPE_ROLE);
    }

    public List<IDirectoryGroup> getGroupMembership(String principalID)
    {
        return membership(principalID, IDirectoryPrincipal.TYPE_GROUP);
    }

    public List<IDirectoryService> listDirectoryServices()
    {
        List<IDirectoryService> dirs = new ArrayList<IDirectoryService>();
        List<JdbcPrincipal> all = query("SELECT DISTINCT DIRECTORY, DIRECTORY, DIRECTORY, -1, DIRECTORY FROM DIR_PRINCIPAL "
                                        + "ORDER BY DIRECTORY", new Object[0]);
        for (JdbcPrincipal p : all)
            dirs.add(new JdbcPrincipal(p.getName()));
        return dirs;
    }

    public List<IDirectoryRole> listRoles()
    {
        return (List) query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE PTYPE = 2 ORDER BY NAME", new Object[0]);
    }

    public IDirectoryPagingCookie createPagingCookie(String directoryID)
    {
        return new PagingCookie(directoryID);
    }

    public void destroyPagingCookie(IDirectoryPagingCookie cookie)
    {
    }

    public List<IDirectoryPrincipal> searchDirectory(String directoryID, int type, DirectorySearchQuery query,
                                                     IDirectoryPagingCookie cookie)
    {
        String text = query == null ? null : query.getSearchString();
        List<JdbcPrincipal> all;
        if (text == null)
            all = query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE DIRECTORY = ? AND PTYPE = ? ORDER BY NAME",
                        new Object[] { directoryID, Integer.valueOf(type) });
        else
            all = query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE DIRECTORY = ? AND PTYPE = ? AND UPPER(NAME) LIKE ? "
                        + "ORDER BY NAME", new Object[] { directoryID, Integer.valueOf(type),
                                                         "%" + text.replace("*", "").toUpperCase() + "%" });
        if (query != null && query.getMaxResults() > 0 && all.size() > query.getMaxResults())
            all = all.subList(0, query.getMaxResults());
        int start = cookie == null ? 0 : Math.max(cookie.getStart() - 1, 0);
        int size = cookie == null || cookie.getPageSize() <= 0 ? all.size() : cookie.getPageSize();
        List<IDirectoryPrincipal> page = new ArrayList<IDirectoryPrincipal>();
        for (int i = start; i < all.size() && i < start + size; i++)
            page.add(all.get(i));
        return page;
    }

    public ICertificateManager getCertificateManager()
    {
        return this;
    }

    // ----- certificates

    private static class Cert implements ICertificate
    {
        String id;
        String principalID;
        String usage;
        X509Certificate x509;

        public String getID()
        {
            return id;
        }

        public String getUsage()
        {
            return usage;
        }

        public X509Certificate getX509Certificate()
        {
            return x509;
        }
    }

    private List<Cert> certs(String where, Object[] args)
    {
        List<Cert> list = new ArrayList<Cert>();
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Connection con = MWSLibrary.getConnection();
            try
            {
                PreparedStatement ps = con.prepareStatement("SELECT ID, PRINCIPAL_ID, USAGE_NAME, CERT_DATA FROM DIR_CERT" + where);
                for (int i = 0; i < args.length; i++)
                    ps.setObject(i + 1, args[i]);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Cert c = new Cert();
                    c.id = rs.getString(1);
                    c.principalID = rs.getString(2);
                    c.usage = rs.getString(3);
                    byte[] der = Base64.getMimeDecoder().decode(rs.getString(4));
                    c.x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                    list.add(c);
                }
                ps.close();
            }
            finally
            {
                con.close();
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Certificate query failed: " + e.getMessage(), e);
        }
        return list;
    }

    private static boolean usageMatches(Cert c, String usage)
    {
        return usage == null || usage.equals(c.usage);
    }

    public ICertificateMapper getCertificateMapper()
    {
        return this;
    }

    public ICertificate getCertificateByX509(X509Certificate cert)
    {
        try
        {
            byte[] enc = cert.getEncoded();
            for (Cert c : certs("", new Object[0]))
                if (Arrays.equals(enc, c.x509.getEncoded()))
                    return c;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public List<ICertificate> getCertificatesByIssuerSerial(String issuer, String serialNumber, String usage)
    {
        List<ICertificate> found = new ArrayList<ICertificate>();
        for (Cert c : certs("", new Object[0]))
            if (usageMatches(c, usage) && c.x509.getSerialNumber().toString().equals(serialNumber)
                && c.x509.getIssuerX500Principal().getName().equalsIgnoreCase(new javax.security.auth.x500.X500Principal(issuer).getName()))
                found.add(c);
        return found;
    }

    public List<ICertificate> getCertificatesBySKI(byte[] ski, String usage)
    {
        List<ICertificate> found = new ArrayList<ICertificate>();
        for (Cert c : certs("", new Object[0]))
        {
            byte[] ext = c.x509.getExtensionValue("2.5.29.14");
            // the extension value is an OCTET STRING holding the OCTET STRING of the identifier
            if (ext != null && ext.length > 4 && usageMatches(c, usage)
                && Arrays.equals(ski, Arrays.copyOfRange(ext, 4, ext.length)))
                found.add(c);
        }
        return found;
    }

    public List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String usage)
    {
        List<ICertificate> found = new ArrayList<ICertificate>();
        try
        {
            for (Cert c : certs("", new Object[0]))
                if (usageMatches(c, usage)
                    && Arrays.equals(thumbprint, MessageDigest.getInstance("SHA-1").digest(c.x509.getEncoded())))
                    found.add(c);
        }
        catch (Exception e)
        {
        }
        return found;
    }

    public IDirectoryPrincipal getMappingByCertificateID(String certificateID, String usage)
    {
        List<Cert> list = certs(" WHERE ID = ?", new Object[] { certificateID });
        if (list.isEmpty() || !usageMatches(list.get(0), usage))
            return null;
        return first(query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE ID = ?", new Object[] { list.get(0).principalID }));
    }

    public List<ICertificate> getMappingsByPrincipalID(String principal, String usage)
    {
        List<ICertificate> found = new ArrayList<ICertificate>();
        List<JdbcPrincipal> p = query("SELECT " + COLS + " FROM DIR_PRINCIPAL WHERE ID = ? OR NAME = ?",
                                      new Object[] { principal, principal });
        for (JdbcPrincipal jp : p)
            for (Cert c : certs(" WHERE PRINCIPAL_ID = ?", new Object[] { jp.getID() }))
                if (usageMatches(c, usage))
                    found.add(c);
        return found;
    }

    private static class PagingCookie implements IDirectoryPagingCookie
    {
        private String directoryID;
        private int start = 1;
        private int pageSize;

        PagingCookie(String directoryID)
        {
            this.directoryID = directoryID;
        }

        public String getDirectoryID()
        {
            return directoryID;
        }

        public int getStart()
        {
            return start;
        }

        public void setStart(int start)
        {
            this.start = start;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public void setPageSize(int size)
        {
            this.pageSize = size;
        }
    }
}
