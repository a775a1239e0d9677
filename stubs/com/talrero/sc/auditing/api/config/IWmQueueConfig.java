/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/** A queue between asynchronous loggers and a destination, with its retry settings. */
public interface IWmQueueConfig
{
    public enum QueueType { GUARANTEED, VOLATILE }

    public String getName();

    public void setName(String name);

    public QueueType getType();

    public void setType(QueueType type);

    public boolean isGuaranteed();

    public String getDestination();

    public void setDestination(String dest);

    /** 0 means the configuration's default maximum size. */
    public int getMaxSize();

    public void setMaxSize(int size);

    public int getRetries();

    public void setRetries(int retries);

    /** Milliseconds between retries. */
    public long getBackoff();

    public void setBackoff(long millis);
}
