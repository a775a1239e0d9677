/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/**
 * A logger: it writes through its queue, or, when it names a destination of its own, straight to
 * that destination (a synchronous logger).
 */
public interface IWmLoggerConfig
{
    public String getName();

    public void setName(String name);

    public String getQueue();

    public void setQueue(String queue);

    public String getDestination();

    public void setDestination(String dest);

    public boolean isAsynchronous();

    public boolean getValidate();

    public void setValidate(boolean validate);
}
