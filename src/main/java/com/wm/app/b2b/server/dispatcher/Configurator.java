package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The dispatcher's settings, kept in dispatch.cnf (IData as XML): the broker settings, the
 * processor properties, the sizes of the default and trigger document stores, inbound queuing and
 * exactly-once processing, the inbound store's high and low marks, the outbound reader and the
 * throttles, and the state of store migration. A missing file is written with the defaults. Until
 * init runs, the getters give the defaults.
 */
public final class Configurator {

	public static final String KEY_BROKER = "broker";
	public static final String KEY_PROCESSOR = "processorProps";

	/**
	 * Null until init; store() writes nothing then, so changes made before init stay in memory
	 * only.
	 */
	private static String _file;
	/**
	 * Holds the defaults until init runs, so the getters work before it; init replaces the whole
	 * object.
	 */
	private static IData _config = defaults();

	private Configurator() {
	}

	private static IData defaults() {
		Object[][] broker = {
			{"brokerHost", ""}, {"brokerName", ""}, {"clientGroup", "IntegrationServer"},
			{"clientPrefix", "IS"}, {"clientAuth", "none"}};
		Object[][] o = {
			{KEY_BROKER, IDataFactory.create(broker)},
			{KEY_PROCESSOR, IDataFactory.create(new Object[][] {{"TRIGGERUSER", "Administrator"}})},
			{"defaultStoreDBGroup", "DispatcherStore"},
			{"defaultStoreDBSize", "25"},
			{"triggerStoreDBGroup", "TriggerStore"},
			{"triggerStoreDBSize", "35"},
			{"inboundQueuing", "false"},
			{"exactlyOnce", "false"},
			{"defaultHighMark", "10"},
			{"defaultLowMark", "4"},
			{"defaultMsgHistoryTime", "7200000"},
			{"outboundDocReaderMax", "1"},
			{"outboundDocReaderStepsize", "1"},
			{"triggerDocumentStoreThrottle", "100"},
			{"triggerExecutionThreadsThrottle", "100"},
			{"defaultStoreMigrated", "false"},
			{"migratingState", "0"}};
		return IDataFactory.create(o);
	}

	/** Reads the settings from the file, writing it with the defaults when it is missing. */
	public static synchronized void init(String configFile) throws PersistenceException {
		JournalLogger.logDebug(9, 98, configFile);
		_file = configFile;
		File f = new File(configFile);
		try {
			if (f.exists()) {
				IData read = new IDataXMLCoder().readFromFile(f);
				// The keys read from the file are merged into a fresh set of defaults, so a key
				// the file lacks still has its default value.
				IData merged = defaults();
				IDataUtil.merge(read, merged);
				_config = merged;
			} else {
				// A missing file is written at once, so the defaults are on disk.
				_config = defaults();
				save();
			}
		} catch (IOException ioe) {
			JournalLogger.logError(10, 98, ioe);
			throw new PersistenceException(ioe);
		}
	}

	/** Writes the settings back to the file. */
	public static synchronized void save() {
		// Failures are only logged, so set, setBrokerSettings and shutDown never report a write
		// error.
		try {
			store();
		} catch (IOException ioe) {
			JournalLogger.logError(60, 98, ioe);
		}
	}

	/** Writes dispatch.cnf; a failed write is the caller's to report. */
	private static synchronized void store() throws IOException {
		// Before init there is no file, and nothing is written.
		if (_file == null) {
			return;
		}
		File f = new File(_file);
		// mkdirs lets the first write succeed when the file's directory does not exist yet.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		new IDataXMLCoder().writeToFile(f, _config);
	}

	public static synchronized void shutDown() {
		save();
	}

	/**
	 * Returns null when the key is absent.
	 */
	private static synchronized String get(String key) {
		IDataCursor c = _config.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}

	/**
	 * Changes memory, then writes the file; a write error is only logged.
	 */
	private static synchronized void set(String key, String value) {
		put(key, value);
		save();
	}

	/**
	 * Memory only; the caller decides when to write.
	 */
	private static synchronized void put(String key, String value) {
		IDataCursor c = _config.getCursor();
		IDataUtil.put(c, key, value);
		c.destroy();
	}

	/**
	 * Any failure gives dflt: an absent key (null), blank or non-numeric text, or a number outside
	 * int. Surrounding blanks are trimmed, e.g. " 25 " gives 25.
	 */
	private static int getInt(String key, int dflt) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** The broker settings (brokerHost, brokerName, clientGroup, clientPrefix, clientAuth ...). */
	public static synchronized IData getBrokerSettings() {
		IDataCursor c = _config.getCursor();
		IData b = IDataUtil.getIData(c, KEY_BROKER);
		c.destroy();
		return b;
	}

	/**
	 * Replaces the whole broker entry and saves it.
	 */
	public static synchronized void setBrokerSettings(IData settings) {
		IDataCursor c = _config.getCursor();
		IDataUtil.put(c, KEY_BROKER, settings);
		c.destroy();
		save();
	}

	/** Whether a broker host is set. */
	public static boolean isBrokerConfigured() {
		IData b = getBrokerSettings();
		if (b == null) {
			return false;
		}
		IDataCursor c = b.getCursor();
		String host = IDataUtil.getString(c, "brokerHost");
		c.destroy();
		// A host of only blanks counts as not configured.
		return host != null && host.trim().length() > 0;
	}

	public static synchronized IData getProcessorProps() {
		IDataCursor c = _config.getCursor();
		IData p = IDataUtil.getIData(c, KEY_PROCESSOR);
		c.destroy();
		return p;
	}

	public static boolean isInboundQueuingOn() {
		return "true".equalsIgnoreCase(get("inboundQueuing"));
	}

	public static boolean isExactlyOnceSupported() {
		return "true".equalsIgnoreCase(get("exactlyOnce"));
	}

	public static String getDefaultStoreDBGroup() {
		return get("defaultStoreDBGroup");
	}

	public static String getDefaultStoreDBSize() {
		return get("defaultStoreDBSize");
	}

	public static String getTriggerStoreDBGroup() {
		return get("triggerStoreDBGroup");
	}

	public static String getTriggerStoreDBSize() {
		return get("triggerStoreDBSize");
	}

	public static int getDefaultHighMark() {
		return getInt("defaultHighMark", 10);
	}

	/**
	 * Unlike set, a failed write reaches the caller as an IOException.
	 */
	public static void setDefaultHighMark(int mark) throws IOException {
		put("defaultHighMark", String.valueOf(mark));
		store();
	}

	public static int getDefaultLowMark() {
		return getInt("defaultLowMark", 4);
	}

	public static void setDefaultLowMark(int mark) throws IOException {
		put("defaultLowMark", String.valueOf(mark));
		store();
	}

	/** How long (ms) the document history keeps a document's id for duplicate detection. */
	public static long getDefaultMsgHistoryTime() {
		// Parsed as an int, so a stored value above Integer.MAX_VALUE ms falls back to 7200000
		// (two hours).
		return getInt("defaultMsgHistoryTime", 7200000);
	}

	public static int getOutboundBrokerDocReaderMax() {
		return getInt("outboundDocReaderMax", 1);
	}

	public static int getOutboundBrokerDocReaderStepsize() {
		return getInt("outboundDocReaderStepsize", 1);
	}

	/** The percentage of each trigger's store capacity that may be used. */
	public static int getTriggerDocumentStoreThrottle() {
		return getInt("triggerDocumentStoreThrottle", 100);
	}

	/** The percentage of each trigger's execution threads that may be used. */
	public static int getTiggerExecutionThreadsThrottle() {
		return getInt("triggerExecutionThreadsThrottle", 100);
	}

	public static boolean getDefaultStoreMigrationStatus() {
		return "true".equalsIgnoreCase(get("defaultStoreMigrated"));
	}

	public static void setDefaultStoreMigrationStatus(boolean migrated) {
		set("defaultStoreMigrated", String.valueOf(migrated));
	}

	/** 0 none, 1 copying to the migration store, 2 copying to the trigger stores, 3 done. */
	public static int getMigratingState() {
		return getInt("migratingState", 0);
	}

	public static void setMigratingState(int state) {
		// Read before the write, so the log shows both the new and the old state.
		int old = getMigratingState();
		set("migratingState", String.valueOf(state));
		JournalLogger.logInfo(102, 98, String.valueOf(state), String.valueOf(old));
	}

	/** Pauses the calling thread for the number of seconds. */
	public static void sleep(int seconds) {
		// An interrupt just ends the pause early.
		try {
			// 1000L makes the product a long; in int, seconds * 1000 would overflow above 2147483
			// seconds (about 24.8 days).
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException ie) {
		}
	}
}
