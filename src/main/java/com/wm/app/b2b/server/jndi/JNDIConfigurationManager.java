package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * The JNDI provider aliases: each is a properties file jndi_&lt;alias&gt;.properties in the jndi
 * folder of the server's configuration directory, holding the JNDI environment
 * (java.naming.factory.initial, java.naming.provider.url, and whatever else the provider reads). A
 * provider URL with failover lists more URLs in java.naming.provider.url.failover, separated by
 * commas; each gives one more environment to try.
 */
public class JNDIConfigurationManager {

	public static final String FAILOVER_URLS = "java.naming.provider.url.failover";

	private static JNDIConfigurationManager _default;
	private static final Map<String, JNDIConfigurationManager> _byDir = new HashMap<String, JNDIConfigurationManager>();

	/** The properties and the names getAsData gives them. */
	private static final String[][] NAMES = {
		{Context.PROVIDER_URL, "providerURL"},
		{FAILOVER_URLS, "providerURLFailoverList"},
		{Context.SECURITY_PRINCIPAL, "securityPrincipal"}};

	/** What setFromData takes that is not a property. */
	private static final List<String> NOT_PROPERTIES = Arrays.asList(new String[] {"jndiAliasName", "aliasName",
			"isNew", "passwordChanged", "securityCredentials"});

	private final File _dir;

	private JNDIConfigurationManager(File dir) {
		_dir = dir;
	}

	/** The aliases of the running server. */
	public static synchronized JNDIConfigurationManager getInstance() {
		if (_default == null) {
			_default = new JNDIConfigurationManager(new File(Server.getConfDir(), "jndi"));
		}
		return _default;
	}

	/** The aliases of the server installed at rootDir. */
	public static synchronized JNDIConfigurationManager getInstance(File rootDir) {
		File dir = new File(new File(rootDir, "config"), "jndi");
		// Instances are keyed by absolute path, so two relative paths to the same folder share one
		// instance.
		JNDIConfigurationManager m = _byDir.get(dir.getAbsolutePath());
		if (m == null) {
			m = new JNDIConfigurationManager(dir);
			_byDir.put(dir.getAbsolutePath(), m);
		}
		return m;
	}

	private File file(String alias) {
		return new File(_dir, "jndi_" + alias + ".properties");
	}

	/** The alias's file as it is, or null when there is no such alias. */
	private Properties load(String alias) {
		if (alias == null) {
			return null;
		}
		File f = file(alias);
		if (!f.isFile()) {
			return null;
		}
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.load(in);
		} catch (IOException e) {
			// An unreadable file is treated the same as a missing alias.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return p;
	}

	/**
	 * The alias's JNDI environment, or null when there is no such alias; its credentials come from
	 * the outbound password store (handle jndi_&lt;alias&gt;_credsHandle) when they are kept there.
	 */
	public Properties getJNDIConfiguration(String alias) {
		Properties p = load(alias);
		if (p == null) {
			return null;
		}
		// The failover list is not part of the JNDI environment, so it is taken out before the
		// environment reaches a provider.
		p.remove(FAILOVER_URLS);
		try {
			// Without a password manager, whatever credentials the file holds stay in the
			// environment. A store failure is logged and the file's values are kept.
			WmSecureString creds = OutboundPasswordManager.getPasswordManager() == null ? null
					: OutboundPasswordManager.retrievePassword(credentialsHandle(alias));
			if (creds != null) {
				p.setProperty(Context.SECURITY_CREDENTIALS, creds.toString());
			}
		} catch (PasswordManagerException e) {
			Server.logError(e);
		}
		return p;
	}

	/** One environment per failover URL, or null when the alias has none. */
	public Properties[] getJNDIConfigurationForFailover(String alias) {
		Properties base = getJNDIConfiguration(alias);
		if (base == null) {
			return null;
		}
		// The file is read again because the environment from getJNDIConfiguration no longer holds
		// the failover list.
		String urls = load(alias).getProperty(FAILOVER_URLS);
		if (urls == null || urls.trim().length() == 0) {
			return null;
		}
		String[] u = urls.split(",");
		List<Properties> l = new ArrayList<Properties>();
		for (int i = 0; i < u.length; i++) {
			if (u[i].trim().length() > 0) {
				// Each environment starts as a copy of the base one, so all of them carry the same
				// credentials and other settings and differ only in the provider URL.
				Properties p = (Properties) base.clone();
				p.setProperty("java.naming.provider.url", u[i].trim());
				l.add(p);
			}
		}
		return l.toArray(new Properties[l.size()]);
	}

	public boolean containsJNDIConfiguration(String alias) {
		return alias != null && file(alias).isFile();
	}

	/** When the alias was last changed (ms), 0 when it does not exist. */
	public long getLastUpdateTimestamp(String alias) {
		return alias == null ? 0L : file(alias).lastModified();
	}

	public String[] getJNDIAliasNames() {
		String[] files = _dir.list();
		List<String> l = new ArrayList<String>();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].startsWith("jndi_") && files[i].endsWith(".properties")) {
				// 5 is the length of "jndi_" and 11 the length of ".properties", so
				// "jndi_x.properties" gives "x".
				l.add(files[i].substring(5, files[i].length() - 11));
			}
		}
		String[] r = l.toArray(new String[l.size()]);
		Arrays.sort(r);
		return r;
	}

	/**
	 * The alias as IData: aliasName and each property, the provider URL, its failover URLs and the
	 * principal named providerURL, providerURLFailoverList and securityPrincipal; not the
	 * credentials.
	 */
	public IData getAsData(String alias) {
		Properties p = load(alias);
		if (p == null) {
			return null;
		}
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		IDataUtil.put(c, "aliasName", alias);
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			// The credentials never leave through getAsData.
			if (!Context.SECURITY_CREDENTIALS.equals(k)) {
				IDataUtil.put(c, dataName(k, 0, 1), p.getProperty(k));
			}
		}
		c.destroy();
		return d;
	}

	/**
	 * Writes the alias jndiAliasName from data as getAsData gives it; with passwordChanged true,
	 * securityCredentials goes to the outbound password store.
	 */
	public void setFromData(IData data) throws IOException, PasswordManagerException {
		IDataCursor c = data.getCursor();
		String alias = IDataUtil.getString(c, "jndiAliasName");
		if (alias == null || alias.trim().length() == 0) {
			c.destroy();
			throw new IOException("jndiAliasName is required");
		}
		// The store is touched only when passwordChanged is "true"; otherwise the stored
		// credentials stay as they are. An empty value removes them.
		if ("true".equals(IDataUtil.getString(c, "passwordChanged"))) {
			String creds = IDataUtil.getString(c, "securityCredentials");
			if (creds == null || creds.length() == 0) {
				OutboundPasswordManager.removePassword(credentialsHandle(alias));
			} else {
				OutboundPasswordManager.storePassword(credentialsHandle(alias), new WmSecureString(creds));
			}
		}
		Properties p = new Properties();
		c.home();
		while (c.next()) {
			String k = c.getKey();
			Object v = c.getValue();
			// Only non-empty strings are kept, so a field cleared in the data drops out of the
			// file. The NOT_PROPERTIES keys, including securityCredentials, never reach the file.
			if (v instanceof String && ((String) v).length() > 0 && !NOT_PROPERTIES.contains(k)) {
				p.setProperty(dataName(k, 1, 0), (String) v);
			}
		}
		c.destroy();
		// The file is rewritten as a whole, so any property missing from the data is lost.
		setJNDIConfiguration(alias, p);
	}

	/** The name a key has in the other form (to 1: of getAsData, to 0: of the file). */
	private static String dataName(String key, int from, int to) {
		for (int i = 0; i < NAMES.length; i++) {
			// For example, dataName(Context.PROVIDER_URL, 0, 1) gives "providerURL", and
			// dataName("providerURL", 1, 0) gives it back. Keys not in NAMES pass through
			// unchanged.
			if (NAMES[i][from].equals(key)) {
				return NAMES[i][to];
			}
		}
		return key;
	}

	private static String credentialsHandle(String alias) {
		return "jndi_" + alias + "_credsHandle";
	}

	/** Writes the alias's JNDI environment. */
	public void setJNDIConfiguration(String alias, Properties props) throws IOException {
		// This creates the jndi folder on the first write. If that fails, the error shows up as
		// the stream's FileNotFoundException.
		_dir.mkdirs();
		OutputStream out = new FileOutputStream(file(alias));
		try {
			props.store(out, "JNDI provider alias " + alias);
		} finally {
			out.close();
		}
	}

	public boolean deleteJNDIConfiguration(String alias) {
		return file(alias).delete();
	}
}
