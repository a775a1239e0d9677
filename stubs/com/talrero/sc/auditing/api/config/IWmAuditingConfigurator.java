/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/**
 * Reads and writes the auditing configuration files of the auditing configuration directory, and
 * makes new configuration pieces.
 */
public interface IWmAuditingConfigurator
{
    public IWmAuditingConfig readAuditingConfig(String fileName);

    public void writeAuditingConfig(IWmAuditingConfig config, String fileName);

    /** Adds the pieces that are not null to the running configuration and saves it; returns it. */
    public IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue,
                                                 IWmDestinationConfig dest);

    public IWmLoggerConfig createLoggerConfig();

    public IWmQueueConfig createQueueConfig();

    public IWmDestinationConfig createDestinationConfig();

    public IWmRolloverConfig createRolloverConfig();
}
