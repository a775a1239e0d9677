/*
 * Supplies the message keys for certificate mapping migration; the inherited gatherData asks yes
 * or no with the prompt key, and confirmData shows the selected or not-selected key.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdCertMapMigratorClient extends CmdBasicMigratorClient {

	@Override
	protected String getSelectedMessage() {
		return "certMapMigratorSelectedConfirm";
	}
	
	@Override
	protected String getNotSelectedMessage() {
		return "certMapMigratorNotSelectedConfirm";
	}

	@Override
	protected String getGatherDataMessage() {
		return "certMapMigratorPromptMigrateCertificateMappings";
	}
	
}
