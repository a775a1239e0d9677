package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.IMigratorClient;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;

/**
 * Abstract implementation of the IMigratorClient interface intended for use by
 * command line implementations of the IMigratorClient interface.
 * 
 */
public abstract class CmdAbstractMigratorClient implements IMigratorClient {

	/** Whether or not the migration component represented by this client should be selected */
	protected boolean isSelected = true;
	protected MigratorBean migratorBean;	
	
	
	/**
	 * Messages are recorded through MigrationUtil rather than printed, so every client reports in
	 * the same way.
	 */
	protected void displayMessage(String message) {
		MigrationUtil.recordMessage(message);
	}

	/** Indicates the I18n description key of the message to be displayed
	 *  if the option for the migration component represented by this client
	 *  is selected.
	 */
	protected String getSelectedMessage() {
		// A null key means no confirmation is shown; subclasses override this to supply one.
		return null;
	}
	
	/** Indicates the I18n description key of the message to be displayed
	 * if the option for the migration component represented by this client
	 * is not selected. 
	 */
	protected String getNotSelectedMessage() {
		return null;
	}
	
	/**
	 * A null key here skips the prompt in gatherData, leaving isSelected at its current value,
	 * which starts as true.
	 */
	protected String getGatherDataMessage() {
		return null;
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public void confirmData() {
		String message = null;
		
		if ( isSelected ) {
			message = getSelectedMessage();
		} else {
			message = getNotSelectedMessage();
		}
		// Nothing is displayed for a subclass that supplies no key for the current selection
		// state.
		if ( message != null ) {
			displayMessage(message);
		}
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public void gatherData() throws MigrationException {
		String message = getGatherDataMessage();
		if ( message != null ) {
			try {
				// The answer replaces isSelected; an I/O failure while prompting is rethrown as a
				// MigrationException.
				isSelected = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(message));
			} catch (IOException ex) {
				throw new MigrationException(ex);
			}
		}
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public IData getIData() {
		Values values = new Values();
		// Stored as the string "true" or "false" so that setIData can read it back with
		// Boolean.parseBoolean.
		values.put("isSelected", String.valueOf(isSelected));
		return values;
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			// Every value is converted with toString, so a null value under any key throws
			// NullPointerException.
			String value = cursor.getValue().toString();
			if ( key.equals("isSelected")) {
				// parseBoolean yields false for anything but a case-insensitive "true"; keys other
				// than isSelected are ignored.
				isSelected = Boolean.parseBoolean(value);
			}
		}
		// The cursor is destroyed only when the loop ends normally, not if an exception is thrown
		// inside it.
		cursor.destroy();
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public MigratorBean getMigratorBean() {
		return migratorBean;
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	public void setMigratorBean(MigratorBean migratorBean) {
		this.migratorBean = migratorBean;
	}}
