package com.wm.app.b2b.server.migrate;

/**
 * The front end of a migration (command line or UI): it shows the messages the migrators record,
 * decides whether to go on after an error, and knows the installation being migrated.
 */
public interface UserFeedbackProvider {

	/**
	 * Warnings and errors have their own methods, so the front end can tell the three kinds apart.
	 */
	public void displayMessage(String message);

	public void displayMessage(String message, Throwable ex);

	public void displayWarningMessage(String message);

	public void displayWarningMessage(String message, Throwable ex);

	public void displayErrorMessage(String message);

	public void displayErrorMessage(String message, Throwable ex);

	/**
	 * Asked after a migrator failed; false stops the migration.
	 */
	public boolean continueOnError(String message);

	public InstallationData getInstallationData();
}
