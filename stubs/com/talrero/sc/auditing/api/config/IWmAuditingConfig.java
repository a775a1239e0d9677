/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/** The whole auditing configuration: server id, destinations, queues and loggers. */
public interface IWmAuditingConfig
{
    public String getServerId();

    public void setServerId(String serverId);

    public int getDefaultMaxSize();

    public long getReadTimeout();

    public IWmDestinationConfig[] getDestinations();

    public IWmQueueConfig[] getQueues();

    public IWmLoggerConfig[] getLoggers();

    public void addDestination(IWmDestinationConfig dest);

    public void addQueue(IWmQueueConfig queue);

    public void addLogger(IWmLoggerConfig logger);

    public void deleteLogger(IWmLoggerConfig logger);
}
