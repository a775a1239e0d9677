/*
 * Read-only view of one audit logger's settings. It covers the name, queue, delivery mode,
 * retries, backoff, level, enabled flag and database or file-system destinations;
 * AuditLoggerDefaultConfig implements it.
 */
package com.wm.app.audit.config;

public interface IAuditLoggerConfig
{
	public String getLoggerName();
	public boolean isGuaranteed();
	public boolean isAsynchronous();
	public boolean isEnabled();
	public int getQueueSize();
	public int getRetries();
	public long getBackoff();
	public long getBackoffInSeconds();
	public String getLevel();
	public boolean isDestinationDatabase();
	
	public String getQueueName();
	public String getDBDestinationName();
	public String getDBDestinationUri();
	public String getFSDestinationName();
	public String getFSDestinationUri();
}
