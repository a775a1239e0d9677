/*
 * Turns the old key, certificate and certificate-directory settings into PKCS12 keystores and JKS
 * truststores, then registers each store as an alias. createKeystore and createTruststore write a
 * store under a fresh random password and keep that password in createdPasswords, keyed by the
 * store's path. createKeystoreAlias and createTruststoreAlias must follow with the same location:
 * they take the password out of that map, and putAlias hands it to the outbound password store and
 * writes the alias into keystores.cnf. The remove methods undo both steps for the stores and
 * aliases a caller lists. The map is static, so every caller in the process shares it.
 */
package com.wm.app.b2b.server.migrate.keystore;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves the key, certificate and certificate-directory files of the old configuration into
 * keystores and truststores, and registers those as keystore aliases. Stores are written to
 * config/security/keystore; the aliases are the entries of config/security/keystore/keystores.cnf
 * (type, storeType, location, passwordHandle, ...), the store passwords are kept in the outbound
 * password store under wm.is.admin.keystore.&lt;alias&gt;.
 */
public class ISKeyStoreUtil {

	static final String KEYSTORE = "KEYSTORE";
	static final String TRUSTSTORE = "TRUSTSTORE";
	static final String DEFAULT_KEYSTORE_TYPE = "PKCS12";
	static final String DEFAULT_TRUSTSTORE_TYPE = "JKS";
	/**
	 * A handle is this prefix plus the alias id, so putAlias, holdsCertificate and
	 * removetempKeystoreAliases all reach the same stored password for one alias.
	 */
	static final String HANDLE_PREFIX = OutboundPasswordManager.OPE_ADMIN_HANDLE_PREFIX + ".keystore.";

	/** Passwords of the stores made in this run, by location, until their alias is created. */
	private static Map<String, String> createdPasswords = new HashMap<String, String>();

	// ---------------------------------------------------------------- config files

	public static Values load(File configFile) throws IOException {
		// load and save both build the coder with the same flag, so the two stay paired.
		return new XMLCoder(true).readFromFile(configFile);
	}

	public static void save(File configFile, Values configs) throws IOException {
		new XMLCoder(true).writeToFile(configFile, configs);
	}

	/**
	 * The certificate files of an old setting, separated by ';' or ','.
	 */
	public static String[] parseCertChain(String certFiles) {
		List<String> files = new ArrayList<String>();
		if (certFiles != null) {
			// Either separator splits the list, and pieces that are blank after trimming are
			// dropped; for example "a.pem; ,b.pem" gives {"a.pem", "b.pem"}, and null gives an
			// empty array.
			String[] parts = certFiles.split("[;,]");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) {
					files.add(parts[i].trim());
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}

	public static String convertToCanonicalPath(String homeDir, String location) throws IOException {
		// A null or blank location comes back unchanged. A relative one is first resolved against
		// homeDir, so "config/x.jks" under home "/srv" becomes "/srv/config/x.jks", with links and
		// ".." resolved.
		if (location == null || location.trim().length() == 0) {
			return location;
		}
		File f = new File(location);
		if (!f.isAbsolute()) {
			f = new File(homeDir, location);
		}
		return f.getCanonicalPath();
	}

	/** The file name without its extension. */
	public static String extractKeystoreName(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character counts, so ".keystore" keeps its whole name while
		// "server.key.pem" gives "server.key".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** An alias id holds letters, digits and '_' only. */
	public static String normalize(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Each other character becomes one '_' and the length is kept; "my-key.v2" gives
			// "my_key_v2".
			sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	public static String retrievePassword(String handle) throws Exception {
		WmSecureString pw = OutboundPasswordManager.retrievePassword(handle);
		// A null from the password store is passed on as null, which holdsCertificate treats as no
		// known password.
		return pw == null ? null : pw.toString();
	}

	// ---------------------------------------------------------------- stores

	static File getStoreDir(String homeDir) {
		File dir = new File(homeDir, "config" + File.separator + "security" + File.separator + "keystore");
		// mkdirs runs on every call, so callers can write into the directory straight away; an
		// existing directory is left as it is.
		dir.mkdirs();
		// absolute, so that the store locations kept in keystores.cnf hold from the server's home
		return dir.toPath().toAbsolutePath().normalize().toFile();
	}

	private static File resolve(String homeDir, String file) {
		File f = new File(file);
		// Relative paths from the old settings are taken from homeDir, not from the working
		// directory that File would use by default.
		return f.isAbsolute() ? f : new File(homeDir, file);
	}

	private static String newPassword() {
		byte[] b = new byte[12];
		// Twelve random bytes give a 24-character hex password. OR-ing 0x100 forces three hex
		// digits, so substring(1) keeps a leading zero: byte 0x0a gives "10a", then "0a".
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	static PrivateKey readPrivateKey(File f) throws Exception {
		byte[] data = com.wm.util.Files.readFully(f);
		// ISO-8859-1 maps each byte to one char, so the text offsets match the raw file. When no
		// PEM header is found, data keeps the raw bytes and is read as DER.
		String text = new String(data, "ISO-8859-1");
		int begin = text.indexOf("-----BEGIN");
		if (begin >= 0) {
			// The base64 body starts on the line after the BEGIN header and stops at the END
			// marker; the MIME decoder skips the line breaks inside it.
			int start = text.indexOf('\n', begin) + 1;
			int end = text.indexOf("-----END", start);
			data = java.util.Base64.getMimeDecoder().decode(text.substring(start, end));
		}
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
		// PKCS8EncodedKeySpec does not name the algorithm, so each KeyFactory is tried in turn and
		// the first that accepts the bytes wins. If none does, the failure is reported with the
		// file path.
		String[] algs = {"RSA", "DSA", "EC"};
		for (int i = 0; i < algs.length; i++) {
			try {
				return KeyFactory.getInstance(algs[i]).generatePrivate(spec);
			} catch (Exception e) {
				// try the next algorithm
			}
		}
		throw new IOException(MigrationUtil.formatMessage("keyStoreCreationFailed", new Object[] {f.getPath(), "not a PKCS#8 private key"}));
	}

	static Certificate readCertificate(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			// Only the first certificate in the file is read.
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	private static void store(KeyStore ks, File f, String password) throws Exception {
		OutputStream out = new FileOutputStream(f);
		try {
			// The whole store is protected with this one password, which for stores made here is
			// also the password of the key entry.
			ks.store(out, password.toCharArray());
		} finally {
			out.close();
		}
	}

	/**
	 * @return {keystore location, key alias, "true" if the keystore file was made now}
	 */
	public static String[] createKeystore(String privateKey, String[] certChain, String homeDir) throws Exception {
		// The key file and at least one certificate must both be present before any store is
		// touched; otherwise an IOException with a formatted message ends the call.
		File keyFile = resolve(homeDir, privateKey);
		if (!keyFile.exists()) {
			throw new IOException(MigrationUtil.formatMessage("keyStoreCreationFailed1", keyFile.getPath()));
		}
		if (certChain == null || certChain.length == 0) {
			throw new IOException(MigrationUtil.formatMessage("keyStoreCreationFailed2"));
		}
		// The store and the key entry share one name taken from the key file: "keys/ws-client.pem"
		// gives "ws_client" and the file ws_client.p12.
		String base = normalize(extractKeystoreName(keyFile));
		String name = base;
		File ksFile = new File(getStoreDir(homeDir), name + ".p12");
		Certificate[] chain = new Certificate[certChain.length];
		// Every chain file is read before the name search, so a missing certificate fails without
		// leaving a store behind. chain[0] is the certificate of the key entry itself.
		for (int i = 0; i < certChain.length; i++) {
			File cf = resolve(homeDir, certChain[i]);
			if (!cf.exists()) {
				throw new IOException(MigrationUtil.formatMessage("keyStoreCreationFailed1", cf.getPath()));
			}
			chain[i] = readCertificate(cf);
		}
		// A taken file name is reused only when it already holds the same leading certificate
		// under that name, so a rerun returns the existing store with "false". Otherwise the
		// suffix climbs (ws_client, ws_client_1, ws_client_2) until a free file is found.
		for (int n = 1; ksFile.exists(); n++) {
			if (holdsCertificate(ksFile, name, chain[0], homeDir)) {
				MigrationUtil.recordMessage("keyStoreAlreadyCreated", ksFile.getPath());
				return new String[] {ksFile.getPath(), name, "false"};
			}
			name = base + "_" + n;
			ksFile = new File(getStoreDir(homeDir), name + ".p12");
		}
		String password = newPassword();
		KeyStore ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
		// load(null, null) starts an empty in-memory store, which KeyStore requires before entries
		// can be set.
		ks.load(null, null);
		try {
			ks.setKeyEntry(name, readPrivateKey(keyFile), password.toCharArray(), chain);
		} catch (java.security.KeyStoreException e) {
			// Only KeyStoreException becomes the keyStoreCreationFailed3 message; a key that
			// cannot be parsed has already failed inside readPrivateKey.
			throw new IOException(MigrationUtil.formatMessage("keyStoreCreationFailed3"), e);
		}
		store(ks, ksFile, password);
		// The password stays here until createKeystoreAlias takes it for this same path, or until
		// removeTempKeystores drops it when the store is discarded.
		createdPasswords.put(ksFile.getPath(), password);
		MigrationUtil.recordMessage("keyStoreCreated", ksFile.getPath());
		return new String[] {ksFile.getPath(), name, "true"};
	}

	/** Whether the store opens with a known password and holds the given certificate under name. */
	private static boolean holdsCertificate(File ksFile, String name, Certificate cert, String homeDir) {
		try {
			// A store made earlier in this run is opened with its remembered password. Otherwise a
			// password is looked up only when an alias of that name is already registered.
			String password = createdPasswords.get(ksFile.getPath());
			if (password == null && isKeyStoreAliasExists(homeDir, name)) {
				password = retrievePassword(HANDLE_PREFIX + name);
			}
			if (password == null) {
				return false;
			}
			KeyStore ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
			InputStream in = new FileInputStream(ksFile);
			try {
				ks.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			return cert.equals(ks.getCertificate(name));
		} catch (Exception e) {
			// Any failure, such as a wrong password or an unreadable file, counts as not holding
			// the certificate, so the caller moves on to the next suffixed name.
			return false;
		}
	}

	public static String[] createKeystore(String privateKey, String certFiles, String homeDir) throws Exception {
		// Splits the old ';' or ',' separated list and delegates to the array form.
		return createKeystore(privateKey, parseCertChain(certFiles), homeDir);
	}

	/**
	 * The chain is the signed certificate followed by the CA's, when there is one.
	 */
	public static String[] createKeystore(String privateKey, String signerCert, String caCert, String homeDir) throws Exception {
		List<String> chain = new ArrayList<String>();
		// Blank or missing parts are left out. A signer alone gives a one-element chain, and
		// neither part gives the empty chain that createKeystore rejects.
		if (signerCert != null && signerCert.trim().length() > 0) {
			chain.add(signerCert.trim());
		}
		if (caCert != null && caCert.trim().length() > 0) {
			chain.add(caCert.trim());
		}
		return createKeystore(privateKey, chain.toArray(new String[chain.size()]), homeDir);
	}

	/**
	 * @return {truststore location, "true" if the truststore file was made now}
	 */
	public static String[] createTruststore(String caDir, String homeDir) throws Exception {
		File dir = resolve(homeDir, caDir);
		if (!dir.isDirectory()) {
			throw new IOException(MigrationUtil.formatMessage("trustStoreCreationFailed1", dir.getPath()));
		}
		// The name comes from the directory, so "config/ca-certs" gives ca_certs_truststore.jks.
		// An existing file of that name is returned as it is, with "false", and its contents are
		// not checked.
		String name = normalize(dir.getName()) + "_truststore";
		File tsFile = new File(getStoreDir(homeDir), name + ".jks");
		if (tsFile.exists()) {
			MigrationUtil.recordMessage("trustStoreAlreadyCreated", tsFile.getPath());
			return new String[] {tsFile.getPath(), "false"};
		}
		KeyStore ts = KeyStore.getInstance(DEFAULT_TRUSTSTORE_TYPE);
		ts.load(null, null);
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting fixes the order in which entries are added. When two files map to one entry
			// name, as "a.crt" and "a.pem" both give "a", the later file, a.pem, keeps the entry.
			java.util.Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				// Only plain files are loaded; subdirectories are not descended into.
				if (!files[i].isFile()) {
					continue;
				}
				// A file that is not a readable certificate is skipped with a warning instead of
				// failing the whole truststore.
				try {
					ts.setCertificateEntry(normalize(extractKeystoreName(files[i])), readCertificate(files[i]));
				} catch (Exception e) {
					MigrationUtil.recordWarning("InvalidCertificateFile", new Object[] {files[i].getPath(), e.getMessage()});
				}
			}
		}
		// The truststore gets its own random password, kept like a keystore's until
		// createTruststoreAlias takes it.
		String password = newPassword();
		store(ts, tsFile, password);
		createdPasswords.put(tsFile.getPath(), password);
		MigrationUtil.recordMessage("trustStoreCreated", tsFile.getPath());
		return new String[] {tsFile.getPath(), "true"};
	}

	public static void removeTempKeystores(List<String> locations) {
		for (String location : locations) {
			// The file and any remembered password both go, so a later create at the same path
			// starts fresh.
			new File(location).delete();
			createdPasswords.remove(location);
		}
	}

	public static void removeTempTruststores(List<String> locations) {
		// Truststores are removed the same way, since both kinds are only files plus entries in
		// createdPasswords.
		removeTempKeystores(locations);
	}

	// ---------------------------------------------------------------- aliases

	static File getAliasFile(String homeDir) {
		return new File(getStoreDir(homeDir), "keystores.cnf");
	}

	static IData loadAliases(String homeDir) throws IOException {
		File f = getAliasFile(homeDir);
		IDataXMLCoder coder = new IDataXMLCoder();
		// A missing keystores.cnf reads as an empty set of aliases, so the first putAlias creates
		// the file.
		return f.exists() ? coder.readFromFile(f) : IDataFactory.create();
	}

	static void saveAliases(String homeDir, IData aliases) throws IOException {
		new IDataXMLCoder().writeToFile(getAliasFile(homeDir), aliases);
	}

	static IData getAlias(String homeDir, String alias) throws IOException {
		// Every lookup rereads keystores.cnf from disk, so it sees aliases written earlier in the
		// run.
		return IDataUtil.getIData(loadAliases(homeDir).getCursor(), alias);
	}

	public static boolean isKeyStoreAliasExists(String homeDir, String alias) throws IOException {
		return getAlias(homeDir, alias) != null;
	}

	/**
	 * @return the key aliases configured on the keystore alias, or null when it has none
	 */
	public static String[] getKeyAliases(String homeDir, String ksAlias, String keyAlias) throws IOException {
		IData conf = getAlias(homeDir, ksAlias);
		return conf == null ? null : IDataUtil.getStringArray(conf.getCursor(), "keyAliases");
	}

	public static boolean isKeyAliasExists(String homeDir, String ksAlias, String keyAlias) throws IOException {
		String[] keys = getKeyAliases(homeDir, ksAlias, keyAlias);
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				// The match is exact and case-sensitive; a missing alias, or one without
				// keyAliases, gives false.
				if (keys[i].equals(keyAlias)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void putAlias(String homeDir, String alias, String type, String desc, String storeType,
			String provider, String location, String password, String[] keyAliases, String isHsm,
			String providerClass) throws Exception {
		// The password is stored under the handle first. With a null password nothing is stored
		// and passwordHandle is written as null.
		String handle = HANDLE_PREFIX + alias;
		if (password != null) {
			OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
		}
		IData conf = IDataFactory.create();
		IDataCursor c = conf.getCursor();
		// Fields are written in this fixed order; keyAliases is left out entirely when it is null,
		// as it is for truststores.
		c.insertAfter("type", type);
		c.insertAfter("description", desc);
		c.insertAfter("storeType", storeType);
		c.insertAfter("provider", provider);
		c.insertAfter("location", location);
		c.insertAfter("passwordHandle", password != null ? handle : null);
		if (keyAliases != null) {
			c.insertAfter("keyAliases", keyAliases);
		}
		c.insertAfter("isHSM", isHsm);
		c.insertAfter("providerClass", providerClass);
		c.destroy();
		// The whole file is read, the alias replaced or added, and the file rewritten, so an
		// existing alias of the same name is overwritten.
		IData aliases = loadAliases(homeDir);
		IDataUtil.put(aliases.getCursor(), alias, conf);
		saveAliases(homeDir, aliases);
	}

	/**
	 * @return {keystore alias, key alias, "true" if the alias was made now}
	 */
	public static String[] createKeystoreAlias(String location, String keyAlias, String homeDir) throws Exception {
		// The alias id comes from the store file name, so ".../ws_client_1.p12" gives ws_client_1,
		// matching the name createKeystore chose. An existing alias is kept, and the remembered
		// password then stays in the map.
		String alias = normalize(extractKeystoreName(new File(location)));
		if (isKeyStoreAliasExists(homeDir, alias)) {
			MigrationUtil.recordMessage("keyStoreAliasAlreadyCreated", alias);
			return new String[] {alias, keyAlias, "false"};
		}
		// remove both fetches and forgets the password. With no store made in this run at that
		// location, it is null and the alias gets no password handle.
		putAlias(homeDir, alias, KEYSTORE, alias, DEFAULT_KEYSTORE_TYPE, null, location,
				createdPasswords.remove(location), new String[] {keyAlias}, "false", null);
		MigrationUtil.recordMessage("keyStoreAliasCreated", alias);
		return new String[] {alias, keyAlias, "true"};
	}

	/**
	 * @return {truststore alias, "true" if the alias was made now}
	 */
	public static String[] createTruststoreAlias(String location, String homeDir) throws Exception {
		// Naming follows the keystore case: ca_certs_truststore.jks gives the alias
		// ca_certs_truststore.
		String alias = normalize(extractKeystoreName(new File(location)));
		if (isKeyStoreAliasExists(homeDir, alias)) {
			MigrationUtil.recordMessage("trustStoreAliasAlreadyCreated", alias);
			return new String[] {alias, "false"};
		}
		putAlias(homeDir, alias, TRUSTSTORE, alias, DEFAULT_TRUSTSTORE_TYPE, null, location,
				createdPasswords.remove(location), null, "false", null);
		MigrationUtil.recordMessage("trustStoreAliasCreated", alias);
		return new String[] {alias, "true"};
	}

	/**
	 * An alias for a keystore the old configuration already used.
	 */
	public static void createKeyStoreAlias(String alias, String desc, String storeType, String provider,
			String location, String password, String keyAlias, String keyPassword, String isHsm,
			String providerClass) throws Exception {
		// A null store type falls back to the JVM's default keystore type, and the home directory
		// comes from getHomeDirOf instead of a parameter.
		putAlias(getHomeDirOf(location), alias, KEYSTORE, desc, storeType == null ? KeyStore.getDefaultType() : storeType,
				provider, location, password, new String[] {keyAlias}, isHsm, providerClass);
	}

	/**
	 * Rewrites an alias with the given key aliases; configuredAliases and bitArray tell which of
	 * them were there before (0) and which is new (1).
	 */
	public static void editKeyStoreAlias(String alias, String desc, String storeType, String provider,
			String location, String password, String[] keyAliases, String[] keyPasswords,
			String configuredAliases, String bitArray, String isHsm, String providerClass) throws Exception {
		// The alias entry is replaced as a whole through putAlias with the given key aliases.
		putAlias(getHomeDirOf(location), alias, KEYSTORE, desc, storeType == null ? KeyStore.getDefaultType() : storeType,
				provider, location, password, keyAliases, isHsm, providerClass);
	}

	/**
	 * The aliases of existing keystores are registered with the server being migrated, which the
	 * keystore configuration directory set by KeyStoreMigrationDriver names.
	 */
	private static String getHomeDirOf(String location) {
		// The configured directory is taken three levels up, so "/srv/is/config/security/keystore"
		// gives "/srv/is". Without the property, the working directory is used.
		String dir = System.getProperty("watt.security.keyStore.configDir");
		if (dir != null) {
			return new File(dir).getAbsoluteFile().getParentFile().getParentFile().getParent();
		}
		return System.getProperty("user.dir");
	}

	public static void removetempKeystoreAliases(List<String> aliases, String homeDir) throws Exception {
		IData all = loadAliases(homeDir);
		IDataCursor c = all.getCursor();
		for (String alias : aliases) {
			// Each listed alias is deleted if present, and its stored password is removed whether
			// or not the entry was found. The file is written back once, at the end.
			if (c.first(alias)) {
				c.delete();
			}
			OutboundPasswordManager.removePassword(HANDLE_PREFIX + alias);
		}
		c.destroy();
		saveAliases(homeDir, all);
	}

	public static void removeTempTruststoreAliases(List<String> aliases, String homeDir) throws Exception {
		// Truststore aliases live in the same file and under the same handle prefix.
		removetempKeystoreAliases(aliases, homeDir);
	}
}
