package com.wm.app.b2b.server.migrate;

/**
 * What one migrator did with one resource (a file, a package, a port, a table row): the summary
 * at the end of a migration lists the successful events and the failed ones.
 */
public class MigrationEvent {

	private String migratorName;
	private String resourceName;
	private String description;
	private boolean successful;
	private String errorMessage;
	private Throwable exception;

	/**
	 * A successful event.
	 */
	public MigrationEvent(String migratorName, String resourceName, String description) {
		this(migratorName, resourceName, description, true, null, null);
	}

	/**
	 * A failed event made this way has neither an error message nor an exception.
	 */
	public MigrationEvent(String migratorName, String resourceName, String description, boolean successful) {
		this(migratorName, resourceName, description, successful, null, null);
	}

	/**
	 * errorMessage and exception may be null even when successful is false.
	 */
	public MigrationEvent(String migratorName, String resourceName, String description,
			boolean successful, String errorMessage, Throwable exception) {
		this.migratorName = migratorName;
		this.resourceName = resourceName;
		this.description = description;
		this.successful = successful;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	public String getMigratorName() {
		return migratorName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Success and error are left out. The summary must use isSuccessful and getErrorMessage for
	 * them.
	 */
	public String toString() {
		return migratorName + " : " + resourceName + " : " + description;
	}
}
