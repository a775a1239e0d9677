package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.data.IData;
import com.wm.net.EncodeURL;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Enumeration;

import org.apache.xml.security.utils.RFC2253Parser;

/**
 * CertMapMigrator is the implementation of the IRepoMigrator interface that
 * migrates certificate-to-user mappings from the repository into the
 * certificate map table.
 *
 */
public class CertMapMigrator extends RepoV2MigrationBase implements IRepoMigrator {
	/* static */

	/**
	 * JDBC_ALIAS is the JDBC Functional Alias used to reach the certificate map
	 * table.
	 *
	 */
	private static final String JDBC_ALIAS = "ISInternal";

	/**
	 * CERTMAP_TABLE is the name of the DBMS table where certificate map information
	 * is stored.
	 *
	 */
	private static final String CERTMAP_TABLE = "IS_CERTIFICATE_MAP";

	/**
	 * BASE_CTX is the root node within the repository where certificate map
	 * information can be found.
	 *
	 */
	private static final String BASE_CTX = "SYSTEM/SERVER/CertificateMaps*";

	/**
	 * _conn is the Connection to the DBMS.
	 *
	 */
	private static Connection _conn = null;

	/**
	 * _stmt is the PreparedStatment against which insert operations are performed.
	 *
	 */
	private static PreparedStatement _stmt = null;

	/**
	 * _sql is the StringBuffer that contains the SQL insert statement prepared
	 */
	private static StringBuffer _sql;

	/**
	 * Object identifier of the X.509 subject key identifier extension.
	 */
	static final String SKI_OID = "2.5.29.14";

	/**
	 * Accessor to the JDBC_ALIAS constant defined above.
	 *
	 */
	public String getJDBCAlias() {
		return JDBC_ALIAS;
	}

	/* IRepoMigrator implementation */

	/**
	 * migrate inserts the certificate map information found in the repository into
	 * the DBMS.
	 *
	 * @param data
	 * @throws Exception
	 */
	public void migrate(IData data) throws Exception {
		// The connection and statement are static, so two migrations running at the same time
		// would share and overwrite them.
		init();

		_sql = new StringBuffer();
		_sql.append("INSERT INTO " + CERTMAP_TABLE + " ");
		_sql.append(" (ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER, CERT_SKI, ");
		_sql.append("  CERT_THUMBPRINT, CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT) ");
		// The eight placeholders are filled by insertMapping in this column order.
		_sql.append("  VALUES(?,?,?,?,?,?,?,?)");

		try {
			JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(getJDBCAlias());

			_conn = connMgr.getConnection();
			if(_conn == null) {
				// If the alias gives no connection, the embedded database is used instead.
				_conn = connMgr.getEmbeddedConnection();
			}

			// One statement is prepared once and reused for every inserted row.
			_stmt = _conn.prepareStatement(_sql.toString());

			// scan everything for certificate maps starting from BASE_CTX;
			// each item found is passed to migrateItem
			scanRepository(BASE_CTX, this);
		} finally {
			// release the JDBC resources if they were successfully allocated; otherwise
			// skip them

			if(_stmt != null) {
				_stmt.close();
			}
			if(_conn != null) {
				_conn.close();
			}
		}
	}

	/**
	 * migrateItem migrates the certificate and user information from the repository
	 * to the DBMS. It is called by the repository scan started in migrate with
	 * everything below the BASE_CTX context.
	 *
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public void migrateItem(String ctx, String key, IData value) {
		// The key parameter is overwritten in this loop, and each value under this context is one
		// user-to-certificate mapping.
		Values vals = Values.use(value);

		Enumeration e = vals.keys();

		while(e.hasMoreElements()) {
			// each entry holds a user and its mapped certificate

			key = (String)e.nextElement();

			Codable codable = (Codable)vals.get(key);

			User user = (User)codable.getValue("user");
			String userNm = user.getName();

			// now get the cert

			byte[] certBytes = (byte[])codable.getValue("certificate");

			// Declared outside the try so the failure message can include it. It is still null if
			// parsing the certificate failed.
			String issuerSerialNum = null;

			// create the certificate to be inserted

			try {
				// A null certificate entry gives a null cert here. The cert.get... calls below
				// then throw, and the catch records that as a failed insert.
				X509Certificate cert = bytesToCertificate(certBytes);

				// create the ISSUER-SERIAL NUMBER key

				issuerSerialNum = getIaSNFromCertificate(cert);

				insertMapping(cert, issuerSerialNum, userNm);

				MigrationEvent event = new MigrationEvent(migratorBean.getName(),
				        CERTMAP_TABLE + " : " + userNm + " : " + cert.getSubjectX500Principal().getName(),
				        MigrationUtil.formatMessage("InsertSucceeded", new Object[] { CERTMAP_TABLE, userNm, cert.getSubjectX500Principal().getName() }));

				MigrationApp.addMigrationEvent(event);

				MigrationUtil.recordMessage("InsertSucceeded", new Object[] { CERTMAP_TABLE, userNm, cert.getSubjectX500Principal().getName() });
			} catch(Exception ex) {
				// log a MigrationEvent or save accumulated info

				MigrationEvent event = new MigrationEvent(migratorBean.getName(), CERTMAP_TABLE,
				        MigrationUtil.formatMessage("InsertFailed", new Object[] { ctx, issuerSerialNum, CERTMAP_TABLE, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);

				MigrationApp.addMigrationEvent(event);

				// record the error and determine whether to stop processing the
				// remaining entries

				MigrationUtil.recordError("InsertFailed", new Object[] { ctx, issuerSerialNum, CERTMAP_TABLE, ex.getLocalizedMessage() }, ex);

				// If this returns false, the rest of this context's entries are skipped. The scan
				// of other contexts is not stopped here.
				boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
				if(!continueOnError) {
					return;
				}
			}
		}
	}

	/**
	 * insertMapping executes a prepared insert() statement in the mapping table for
	 * one certificate.
	 *
	 * @param cert
	 * @param isn
	 * @param userNm
	 * @throws Exception
	 */
	private void insertMapping(X509Certificate cert, String isn, String userNm) throws Exception {
		// various pieces to be inserted

		byte[] ski = getSKIBytesFromCert(cert);
		// Key identifier and thumbprint are both derived from the certificate, so they stay
		// consistent with the stored bytes.
		byte[] thumb = getThumbprintFromCert(cert);

		Timestamp expiration = new Timestamp(cert.getNotAfter().getTime());
		Timestamp now = new Timestamp(System.currentTimeMillis());

		// assemble all the pieces to be inserted

		_stmt.setString(1, isn);
		// The usage column is always set to Integer.MAX_VALUE for migrated rows.
		_stmt.setInt(2, Integer.MAX_VALUE);
		_stmt.setString(3, userNm);
		_stmt.setBytes(4, ski);
		_stmt.setBytes(5, thumb);
		_stmt.setBytes(6, cert.getEncoded());
		_stmt.setTimestamp(7, expiration);
		_stmt.setTimestamp(8, now);

		_stmt.executeUpdate();
	}

	/* helper method(s) */

	private static final String getIaSNFromCertificate(X509Certificate cert) throws CertificateException {
		// Gives a key of the form "<normalized issuer DN>_<decimal serial>", URL-encoded. For
		// example, issuer "CN=A" with serial 42 gives the encoded form of "CN=A_42".
		if(cert == null) {
			return null;
		}

		// normalize the issuer DN to its RFC 2253 form
		String issuerName = RFC2253Parser.normalize(cert.getIssuerDN().getName());

		StringBuffer isn = new StringBuffer(issuerName);
		isn.append('_');
		isn.append(cert.getSerialNumber().toString());

		// URL-encode the combined issuer/serial string

		return EncodeURL.encode(isn.toString());
	}

	/**
	 * getSKIBytesFromCert returns the certificate's subject key identifier from its
	 * extension, or for RSA keys without one, an SHA-1 digest of the encoded public
	 * key with its leading 22 bytes skipped; otherwise null.
	 * 
	 * @param cert
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	protected byte[] getSKIBytesFromCert(X509Certificate cert) throws NoSuchAlgorithmException {
		// skip the 4-byte DER wrapping around the extension value
		byte[] derEncodedValue = cert.getExtensionValue(SKI_OID);
		// getExtensionValue returns the extension as a DER OCTET STRING wrapping a KeyIdentifier
		// OCTET STRING. That is 2 tag and length bytes each, for 4 in total, which holds when the
		// identifier is short, as with a 20-byte SHA-1 value.
		if(cert.getVersion() >= 3 && derEncodedValue != null) {
			byte[] skiBytes = new byte[derEncodedValue.length - 4];
			System.arraycopy(derEncodedValue, 4, skiBytes, 0, skiBytes.length);
			return skiBytes;
		}

		PublicKey key = cert.getPublicKey();

		if(!(key instanceof RSAPublicKey)) {
			return null;
		}

		// Skips a fixed 22-byte prefix of the encoded key and hashes the rest, so the result
		// depends on the encoded key layout having that prefix length.
		byte[] encoded = key.getEncoded();
		byte[] value = new byte[encoded.length - 22];
		System.arraycopy(encoded, 22, value, 0, value.length);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(value);

		return sha.digest();
	}

	/**
	 * getThumbprintFromCert returns an SHA-1 digest of the certificate's encoded
	 * content.
	 *
	 * @param cert
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 */
	protected byte[] getThumbprintFromCert(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		// A null certificate yields a null thumbprint instead of an exception.
		if(cert == null) {
			return null;
		}

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(cert.getEncoded());

		return sha.digest();
	}

	/**
	 * bytesToCertificate converts encoded certificate bytes into an X509Certificate
	 * using the IAIK provider; returns null for null input.
	 *
	 * @param bytes
	 * @return
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 */
	public static X509Certificate bytesToCertificate(byte[] bytes) throws NoSuchProviderException, CertificateException {
		if(bytes == null) {
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// Requires the IAIK provider to be registered. Otherwise NoSuchProviderException is
		// thrown.
		CertificateFactory certFac = CertificateFactory.getInstance("X.509", "IAIK");
		return (X509Certificate)certFac.generateCertificate(bais);
	}
}
