package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;

/**
 * A client that prompts for nothing and always selects its migrator.
 */
public class CmdNoPromptMigratorClient extends CmdAbstractMigratorClient {

	/**
	 * Prompts for nothing; just marks the migrator as selected.
	 */
	@Override
	public void gatherData() throws MigrationException {
		// Nothing is asked, so this client always counts as selected once data gathering runs.
		isSelected = true;
	}

	/**
	 * This method will return whether this migrator is selected
	 */
	public boolean isSelected() {
		return isSelected;
	}
}
