/*
 * Command-line client that decides whether to migrate the embedded database. gatherData looks for
 * the embedded database directory under the source installation and asks the user only when it
 * exists; otherwise it forces the choice off. The single flag migrateEmbeddedDb drives the
 * confirmData message, isSelected, and the string round trip through getIData and setIData.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

public class CmdEmbeddedMigratorClient extends CmdAbstractMigratorClient {
	
	/**
	 * Starts true, so a client restored by setIData without a migrateEmbeddedDb key reports
	 * selected.
	 */
	private boolean migrateEmbeddedDb = true;
	
	@Override
	public void confirmData() {
		if ( migrateEmbeddedDb ) {
			displayMessage("embMigrationConfirmDatabaseSelected");
		} else {
			displayMessage("embMigrationConfirmDatabaseNotSelected");
		}
		
	}
	
	@Override
	public void gatherData() throws MigrationException{

		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		
		String srcDir = installationData.getSrcDir();
		
		// Resolved by DirectoryProvider relative to the source installation directory.
		File srcEmbeddedDir = DirectoryProvider.getDBEmbeddedDir(new File(srcDir));
		
		// only ask when the source installation has an embedded database
		if (srcEmbeddedDir.exists()){					
			try {
				migrateEmbeddedDb = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdEmbMigrationPromptMigrateEmbeddedDatabase"));
			} catch (IOException ex) {
				throw new MigrationException(ex);
			}
		} else {
			// With no embedded database in the source there is nothing to migrate, so the flag is
			// cleared regardless of its earlier value.
			migrateEmbeddedDb = false;
		}
	}
	
	@Override
	public IData getIData(){
		Values values = new Values();
		
		// Written as a string; setIData parses it with Boolean.parseBoolean, so any text other
		// than "true" (ignoring case) reads back as false.
		values.put("migrateEmbeddedDb", String.valueOf(migrateEmbeddedDb));
		
		return values;
	}
	
	@Override
	public void setIData(IData data){
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			String value = cursor.getValue().toString();
			if (key.equals("migrateEmbeddedDb")) {
				migrateEmbeddedDb = Boolean.parseBoolean(value);
			}
		}
		cursor.destroy();
	}
	
	public boolean isSelected() 
	{
		return migrateEmbeddedDb;
	}
}
