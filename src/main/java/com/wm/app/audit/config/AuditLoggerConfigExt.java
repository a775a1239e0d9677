/*
 * A mutable holder for one logger's settings, filled either value by value or copied from an
 * IAuditLoggerConfig. Apart from the link between level and hasLevel, its accessors just store and
 * return fields.
 */
package com.wm.app.audit.config;

/**
 * The stored defaults of one logger that are kept beside the auditing configuration: whether it is
 * enabled, its level (only for loggers that have one) and the names and URIs of its default
 * database and file system destinations.
 */
public class AuditLoggerConfigExt
{
	private String loggerName;
	private boolean enabled;
	/**
	 * Kept apart from level, so a logger can be marked as having no level at all.
	 */
	private boolean hasLevel;
	private String level;
	private String dbDestinationName;
	private String dbDestinationUri;
	private String fsDestinationName;
	private String fsDestinationUri;

	/**
	 * Only the name is set; enabled and hasLevel start false and every other field starts null.
	 */
	public AuditLoggerConfigExt(String loggerName)
	{
		this.loggerName = loggerName;
	}

	/**
	 * The given config must not be null, or the first getter call throws NullPointerException.
	 */
	public AuditLoggerConfigExt(IAuditLoggerConfig cfg)
	{
		// A logger counts as having a level exactly when getLevel returns non-null; a config whose
		// level is null yields hasLevel false and level null.
		this(cfg.getLoggerName(), cfg.isEnabled(), cfg.getLevel() != null, cfg.getLevel(),
				cfg.getDBDestinationName(), cfg.getDBDestinationUri(),
				cfg.getFSDestinationName(), cfg.getFSDestinationUri());
	}

	public AuditLoggerConfigExt(String loggerName, boolean enabled, String dbName, String dbUri,
								String fsName, String fsUri)
	{
		// The form for loggers without a level: hasLevel is false and level is null.
		this(loggerName, enabled, false, null, dbName, dbUri, fsName, fsUri);
	}

	public AuditLoggerConfigExt(String loggerName, boolean enabled, boolean hasLevel, String level,
								String dbName, String dbUri, String fsName, String fsUri)
	{
		this.loggerName = loggerName;
		this.enabled = enabled;
		this.hasLevel = hasLevel;
		this.level = level;
		this.dbDestinationName = dbName;
		this.dbDestinationUri = dbUri;
		this.fsDestinationName = fsName;
		this.fsDestinationUri = fsUri;
	}

	public String getLoggerName()
	{
		return loggerName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean hasLevel()
	{
		return hasLevel;
	}

	public String getLevel()
	{
		return level;
	}

	public void setLevel(String level)
	{
		this.level = level;
		// A non-null level turns hasLevel on, but setting null leaves hasLevel as it was. So a
		// logger that once had level "INFO" and is then set to null still reports hasLevel true,
		// with a null level.
		if (level != null)
			hasLevel = true;
	}

	public String getDBDestinationName()
	{
		return dbDestinationName;
	}

	public void setDBDestinationName(String name)
	{
		dbDestinationName = name;
	}

	public String getDBDestinationUri()
	{
		return dbDestinationUri;
	}

	public void setDBDestinationUri(String uri)
	{
		dbDestinationUri = uri;
	}

	public String getFSDestinationName()
	{
		return fsDestinationName;
	}

	public void setFSDestinationName(String name)
	{
		fsDestinationName = name;
	}

	public String getFSDestinationUri()
	{
		return fsDestinationUri;
	}

	public void setFSDestinationUri(String uri)
	{
		fsDestinationUri = uri;
	}
}
