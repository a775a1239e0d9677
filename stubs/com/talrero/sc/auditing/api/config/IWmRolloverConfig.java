/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/** When a file destination starts a new file: by time, or (threshold > 0) by size in bytes. */
public interface IWmRolloverConfig
{
    public enum RolloverFreq { HOURLY, DAILY, WEEKLY, MONTHLY }

    public RolloverFreq getFrequency();

    public void setFrequency(RolloverFreq freq);

    public long getThreshold();

    public void setThreshold(long threshold);
}
