/*
 * Supplies the message keys for migrating default server key and CA directory settings; the
 * inherited gatherData asks yes or no with the prompt key, and confirmData shows the selected or
 * not-selected key.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdDefaultServerKeyAndCADirMigratorClient extends CmdBasicMigratorClient {

	@Override
	protected String getSelectedMessage() {
		return "defaultServerKeyMigratorSelectedConfirm";
	}
	
	@Override
	protected String getNotSelectedMessage() {
		return "defaultServerKeyMigratorNotSelectedConfirm";
	}
	
	@Override
	protected String getGatherDataMessage() {
		return "cmdDefaultServerKeyMigrationPromptMigrateSettings";
	}
}
