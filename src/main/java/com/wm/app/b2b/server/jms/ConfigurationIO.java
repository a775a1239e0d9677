package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the JMS connection aliases: config/jms.cnf, IData as XML, whose
 * "connectionAliases" list holds each alias's settings with its associationType (0 JNDI, 1 the
 * broker's JMS provider).
 */
public class ConfigurationIO {

	public static final String FILE_NAME = "jms.cnf";
	private static final String KEY_ALIASES = "connectionAliases";

	private final File _file;

	/** The aliases of the running server. */
	public ConfigurationIO() {
		_file = new File(Server.getConfDir(), FILE_NAME);
	}

	/** The aliases of the server installed at rootDir. */
	public ConfigurationIO(File rootDir) {
		// Uses the same layout as the running server: rootDir/config/jms.cnf.
		_file = new File(new File(rootDir, "config"), FILE_NAME);
	}

	public boolean isConfigured() {
		return _file.isFile();
	}

	/** The aliases' settings as stored; empty when there are none. */
	public IData[] getAliasesData() {
		if (!isConfigured()) {
			return new IData[0];
		}
		try {
			IData d = new IDataXMLCoder().readFromFile(_file);
			IDataCursor c = d.getCursor();
			IData[] a = IDataUtil.getIDataArray(c, KEY_ALIASES);
			c.destroy();
			// A file without the list gives no aliases rather than null.
			return a == null ? new IData[0] : a;
		} catch (IOException ioe) {
			// An unreadable file is logged and treated as having no aliases, so callers always get
			// an array.
			JournalLogger.logError(3, 134, ioe);
			return new IData[0];
		}
	}

	/** Makes the stored aliases; one that cannot be made is logged and left out. */
	public ConnectionAlias[] loadJMSConfiguration() {
		IData[] data = getAliasesData();
		List<ConnectionAlias> l = new ArrayList<ConnectionAlias>();
		for (int i = 0; i < data.length; i++) {
			IDataCursor c = data[i].getCursor();
			// A missing associationType means a JNDI alias, so entries written without one still
			// load.
			int type = IDataUtil.getInt(c, "associationType", ConnectionAlias.ASSOCIATION_TYPE_JNDI);
			c.destroy();
			try {
				l.add(ConnectionAlias.createConnectionAlias(type, data[i]));
			} catch (Exception e) {
				JournalLogger.logError(3, 134, e);
			}
		}
		return l.toArray(new ConnectionAlias[l.size()]);
	}

	/**
	 * Synchronized so two stores through this object never interleave writes to the file.
	 */
	public synchronized void storeJMSConfiguration(ConnectionAlias[] aliases) {
		// Null aliases write an empty list, which replaces every alias in the file.
		IData[] a = new IData[aliases == null ? 0 : aliases.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = aliases[i].getAsData(false);
			IDataCursor c = a[i].getCursor();
			// Added only when getAsData left it out, so loading makes the right kind of alias; it
			// is stored as text.
			if (!c.first("associationType")) {
				IDataUtil.put(c, "associationType", String.valueOf(aliases[i].getAssociationType()));
			}
			c.destroy();
		}
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		IDataUtil.put(c, KEY_ALIASES, a);
		c.destroy();
		try {
			if (_file.getParentFile() != null) {
				// Creates config for a rootDir not yet set up; a failed mkdirs surfaces at the
				// write.
				_file.getParentFile().mkdirs();
			}
			new IDataXMLCoder().writeToFile(_file, d);
		} catch (IOException ioe) {
			// A failed write is only logged; the caller is not told.
			JournalLogger.logError(4, 134, ioe);
		}
	}
}
