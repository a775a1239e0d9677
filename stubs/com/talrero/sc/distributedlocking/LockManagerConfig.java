/*
 * Stand-in for the maker's shared-components distributed locking library: the lock manager's
 * settings (the data source it names, how often it polls while waiting for a lock, and how long a
 * lock may live before the manager takes it back). Written for this project.
 */
package com.talrero.sc.distributedlocking;

public class LockManagerConfig
{
    private String dataSourceName;
    private long pollInterval = 100L;
    private long maxLockAge = -1L;

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String name)
    {
        dataSourceName = name;
    }

    /** Milliseconds between two looks at a busy target while a caller waits. */
    public long getPollInterval()
    {
        return pollInterval;
    }

    public void setPollInterval(long millis)
    {
        pollInterval = millis > 0 ? millis : 100L;
    }

    /** Milliseconds a lock may be held; -1 for no limit. */
    public long getMaxLockAge()
    {
        return maxLockAge;
    }

    public void setMaxLockAge(long millis)
    {
        maxLockAge = millis;
    }
}
