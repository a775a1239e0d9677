package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.AuditException;

import java.util.HashMap;

/**
 * Static maps from record type class name to logger name, and from logger name to record type
 * instance; not synchronized.
 */
public class AuditLoggerRegistrar
{
	private static HashMap<String, String> _loggers = new HashMap<String, String>();
	private static HashMap<String, IWmAuditRecordType> _recTypes = new HashMap<String, IWmAuditRecordType>();
	
	private AuditLoggerRegistrar()
	{
	}
	
	/**
	 * Register a new audit logger using a logger configuration object.
	 * 
	 * @param recordType Class name of the audit record type handled by the logger
	 * @param cfg Logging configuration
	 * @throws AuditException If a problem occurs while trying to register the new logger
	 */
	public static void registerLogger(String recordType, AuditLoggerDefaultConfig cfg) throws AuditException
	{
		if (cfg == null)
			throw new AuditException("Cannot register logger.  Configuration is null.");
		String loggerName = cfg.getLoggerName();
		if (loggerName == null)
			throw new AuditException("Cannot register logger.  Logger name is null.");
		if (cfg.getQueueName() == null)
			throw new AuditException("Cannot register logger.  Queue name is null.");
		
		// If one does not already exist.
		if (!AuditConfigUtil.loggerExists(loggerName))
		{
			AuditConfigUtil.addLogger(cfg);
		}
		// The mapping is stored before the class is loaded, so a failing class leaves this entry
		// behind.
		_loggers.put(recordType, cfg.getLoggerName());
		try
		{
			// Needs a public no-argument constructor; a fresh instance replaces any earlier one
			// for the same logger name.
			IWmAuditRecordType type = (IWmAuditRecordType)Class.forName(recordType).newInstance();
			_recTypes.put(cfg.getLoggerName(), type);
		}
		catch(Exception e)
		{
			throw new AuditException(e);
		}
	}
	
	public static String getLoggerName(String recordType)
	{
		return _loggers.get(recordType);
	}
	
	public static IWmAuditRecordType getRecordType(String loggerName)
	{
		return _recTypes.get(loggerName);
	}
}
