/*
 * Base command-line migrator client that makes the inherited isSelected flag public.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdBasicMigratorClient extends CmdAbstractMigratorClient {

	public boolean isSelected() {
		return isSelected;
	}

}
