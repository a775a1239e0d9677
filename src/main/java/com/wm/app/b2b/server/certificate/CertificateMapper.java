package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.xml.security.utils.RFC2253Parser;

/**
 * The server's own certificate mappings: which user a client certificate logs in as, and which
 * certificate the server uses for a user. They are kept in the IS_CERTIFICATE_MAP table of the
 * ISInternal database (columns ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER, CERT_SKI,
 * CERT_THUMBPRINT, CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT).
 */
public class CertificateMapper {

    static final String JDBC_ALIAS = "ISInternal";
    static final String TABLE = "IS_CERTIFICATE_MAP";

    /**
     * A single shared instance, created when the class loads.
     */
    private static CertificateMapper gCurrent = new CertificateMapper();

    public static CertificateMapper current() {
        return gCurrent;
    }

    /**
     * The key of a certificate in the table: its normalized issuer and its serial number, URL
     * encoded.
     */
    public static String getIssuerSerialKey(String issuer, BigInteger serial) throws Exception {
        // Normalizing the issuer gives one key for equivalent spellings of a DN. The serial is
        // decimal, so serial 255 gives a key ending in "_255", and URL encoding turns '=' into %3D
        // and ',' into %2C.
        return URLEncoder.encode(RFC2253Parser.normalize(issuer) + "_" + serial.toString(), "UTF-8");
    }

    private static X509Certificate toCertificate(byte[] bytes) throws CertificateException {
        // No stored bytes give null; malformed bytes throw CertificateException.
        if (bytes == null) return null;
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
    }

    /**
     * Runs the query and gives the first row's CERT_USER and CERT_BYTES, or null.
     */
    private Object[] first(String where, Object[] args) {
        Connection con = null;
        try {
            con = JDBCConnectionManager.getConnection(JDBC_ALIAS);
            // Having no connection gives null, just as having no matching row does.
            if (con == null) return null;
            PreparedStatement ps = con.prepareStatement("SELECT CERT_USER, CERT_BYTES FROM " + TABLE + " WHERE " + where);
            try {
                // The values are bound in the order of the ? marks in where.
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                ResultSet rs = ps.executeQuery();
                // Only the first row is read. With no ORDER BY, which row comes first when several
                // match is up to the database.
                if (rs.next()) return new Object[] { rs.getString(1), rs.getBytes(2) };
                return null;
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing table, is logged at debug level and reads as no
            // mapping.
            JournalLogger.logDebug(9999, 12, "certificate map: " + e);
            return null;
        } finally {
            if (con != null) {
                try {
                    // Release failures are ignored so they do not replace the result.
                    JDBCConnectionManager.releaseConnection(JDBC_ALIAS, con);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * @return the user the certificate is mapped to, or null
     */
    public User getMapping(X509Certificate cert) {
        if (cert == null) return null;
        try {
            // The SHA-1 of the DER encoding is 20 bytes and is matched against CERT_THUMBPRINT.
            byte[] thumb = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            Object[] row = first("CERT_THUMBPRINT = ?", new Object[] { thumb });
            return row == null ? null : UserManager.getUser((String) row[0]);
        } catch (Exception e) {
            // Any exception, including a failed user lookup, reads as no mapping.
            return null;
        }
    }

    /**
     * @return the certificate mapped to the user for the usage, or null
     */
    public Certificate getMapping(User user, int usage) throws CertificateException {
        if (user == null) return null;
        // The usage is bound as an Integer to compare with CERT_USAGE.
        Object[] row = first("CERT_USER = ? AND CERT_USAGE = ?", new Object[] { user.getName(), Integer.valueOf(usage) });
        return row == null ? null : toCertificate((byte[]) row[1]);
    }

    public Certificate getX509CertByIssuer(String issuer, BigInteger serialNumber) throws CertificateException {
        if (issuer == null || serialNumber == null) return null;
        try {
            Object[] row = first("ISSUER_SERIAL_NUM = ?", new Object[] { getIssuerSerialKey(issuer, serialNumber) });
            return row == null ? null : toCertificate((byte[]) row[1]);
        } catch (CertificateException e) {
            // Bad stored certificate bytes reach the caller. Other failures, such as building the
            // key, give null.
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    public Certificate getX509CertBySKI(byte[] ski) throws CertificateException {
        if (ski == null) return null;
        Object[] row = first("CERT_SKI = ?", new Object[] { ski });
        return row == null ? null : toCertificate((byte[]) row[1]);
    }

    public Certificate getX509CertByThumbprint(byte[] thumbprint) throws CertificateException {
        if (thumbprint == null) return null;
        Object[] row = first("CERT_THUMBPRINT = ?", new Object[] { thumbprint });
        return row == null ? null : toCertificate((byte[]) row[1]);
    }
}
