package com.zallador.is.eda;

import com.zallador.eda.utility.EDAOrchestrator;
import com.zallador.eda.utility.log.EDARuntimeException;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;

/**
 * Handles the creation of the default orchestrator for the EDA Utility.
 */
public class EDAManager {

	/**
	 * Relative file path to the EDA Utility configuration.
	 */
	static final String RELATIVE_CONFIG_FILE_PATH;

	/**
	 * Canonical File object to the EDA Utility configuration.
	 */
	static File CONFIG_FILE = null;

	/*
	 * Initialise the configuration file constant.
	 */
	static {
		// The separator comes from the running JVM, so the path is built for the host platform and
		// resolved against the process working directory.
		final String fs = System.getProperty("file.separator");
		RELATIVE_CONFIG_FILE_PATH = ".." + fs + "common" + fs + "conf" + fs
				+ "ConfigEDAOrchestrator.xml";
		try {
			// On IOException CONFIG_FILE stays null, and init() then passes null to the
			// orchestrator, which will typically fail and be recorded as the init exception.
			CONFIG_FILE = new File(RELATIVE_CONFIG_FILE_PATH).getCanonicalFile();
		} catch (IOException e) {
		}
	}

	/**
	 * Default EDA Utility object.
	 */
	private static EDAOrchestrator _defaultInstance = null;

	/**
	 * Whether initialization was successful.
	 */
	private static boolean _initialized = false;

	/**
	 * Last captured initialisation exception, if any.
	 */
	private static Exception _last_Init_Exception = null;

	/**
	 * The default EDA Utility object.
	 * 
	 * @return the default EDAOrchestrator object.
	 */
	public static EDAOrchestrator getDefault() {
		// May return null before init() or when the first init failed; it is read without the lock
		// taken by init().
		return _defaultInstance;
	}

	/**
	 * Initialize the default EDAOrchestrator object.
	 */
	public static synchronized void init() {
		// Cleared first so a failed re-init reports false even if an earlier call succeeded; the
		// earlier default instance is kept, though.
		_initialized = false;
		try {
			_defaultInstance = new EDAOrchestrator(CONFIG_FILE);
			_initialized = true;
			JournalLogger.logError(64, 25);
		} catch (final EDARuntimeException e) {
			// This is not cleared on success, so after a later successful init it may still hold
			// an old failure.
			_last_Init_Exception = e;
			JournalLogger.logError(63, 25, e.getMessage());
		} catch (final Exception e) {
			_last_Init_Exception = e;
			JournalLogger.logError(63, 25, e);
		}
	}

	/**
	 * Returns whether initialization was successful.
	 * 
	 * @return whether initialization was successful.
	 */
	public static final boolean isInitialized() {
		return _initialized;
	}

	/**
	 * @return the last captured initialisation exception, if any.
	 */
	public static final Exception getInitException() {
		return _last_Init_Exception;
	}

}
