/*
 * Mutable IAuditLoggerConfig filled in through setters. Queue, delivery, retry, backoff and size
 * settings live in fields here. Destination names and URIs, the enabled flag and the level go to
 * an AuditLoggerConfigExt built for the same logger name. The queue name stays null until
 * setQueueName runs, and AuditLoggerRegistrar.registerLogger rejects a config in that state.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditLoggerConfig;

public class AuditLoggerDefaultConfig implements IAuditLoggerConfig
{
	protected String loggerName;
	protected String queueName;
	protected boolean database;
	protected boolean asynchronous;
	protected boolean guaranteed;
	/**
	 * Primitive fields start at 0 or false; no defaults from AuditConfigConstants are applied
	 * here.
	 */
	protected int retries;
	/**
	 * Stored in milliseconds, as the conversions in getBackoffInSeconds and setBackoffInSeconds
	 * show.
	 */
	protected long backoff;
	protected int queueSize;
	protected AuditLoggerConfigExt auditConfig;

	
	/**
	 * Private, so code outside the class must use the named constructor, which guarantees a
	 * non-null loggerName and auditConfig.
	 */
	private AuditLoggerDefaultConfig()
	{
	}
	
	public AuditLoggerDefaultConfig(String loggerName)
	{
		if (loggerName == null)
			throw new IllegalArgumentException("loggerName cannot be null");
		this.loggerName = loggerName;
		this.auditConfig = new AuditLoggerConfigExt(loggerName);
	}

	public String getLoggerName()
	{
		return loggerName;
	}

	public void setQueueName(String queueName)
	{
		if (queueName == null)
			throw new IllegalArgumentException("queueName cannot be null");
		this.queueName = queueName;
	}

	public String getQueueName()
	{
		return queueName;
	}

	public void setDestinationDatabase(boolean database)
	{
		this.database = database;
	}

	public boolean isDestinationDatabase()
	{
		return database;
	}

	public void setGuaranteed(boolean guaranteed)
	{
		this.guaranteed = guaranteed;
	}

	public boolean isGuaranteed()
	{
		return guaranteed;
	}

	
	public void setAsynchronous(boolean asynchronous)
	{
		this.asynchronous = asynchronous;
	}
	
	public boolean isAsynchronous()
	{
		return asynchronous;
	}
	
	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public int getRetries()
	{
		return retries;
	}

	public void setBackoff(long backoff)
	{
		this.backoff = backoff;
	}

	public long getBackoff()
	{
		return backoff;
	}
	
	@Override
	public long getBackoffInSeconds()
	{
		// Integer division truncates, so 5500 gives 5 and 999 gives 0.
		return backoff/1000;
	}

	public void setBackoffInSeconds(long val)
	{
		// For example, 5 seconds is stored as 5000 milliseconds.
		setBackoff(val * 1000);
	}
	
	public void setDBDestinationName(String defaultDBName)
	{
		auditConfig.setDBDestinationName(defaultDBName);
	}

	public String getDBDestinationName()
	{
		return auditConfig.getDBDestinationName();
	}

	public void setDBDestinationUri(String defaultDBUri)
	{
		auditConfig.setDBDestinationUri(defaultDBUri);
	}

	public String getDBDestinationUri()
	{
		return auditConfig.getDBDestinationUri();
	}

	public void setFSDestinationName(String defaultFSName)
	{
		auditConfig.setFSDestinationName(defaultFSName);
	}

	public String getFSDestinationName()
	{
		return auditConfig.getFSDestinationName();
	}

	public void setFSDestinationUri(String defaultFSUri)
	{
		auditConfig.setFSDestinationUri(defaultFSUri);
	}

	public String getFSDestinationUri()
	{
		return auditConfig.getFSDestinationUri();
	}

	public void setEnabled(boolean enabled)
	{
		// The enabled flag lives only in auditConfig, so this object and the ext config cannot
		// disagree about it.
		auditConfig.setEnabled(enabled);
	}

	public boolean isEnabled()
	{
		return auditConfig.isEnabled();
	}
	
	public int getQueueSize()
	{
		return queueSize;
	}
	
	public void setQueueSize(int size)
	{
		queueSize = size;
	}

	
	public String getLevel()
	{
		return auditConfig.getLevel();
	}
	
	public void setLevel(String level)
	{
		auditConfig.setLevel(level);
	}
	
}
