/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.destination;

import com.talrero.sc.auditing.api.config.IWmDestinationConfig;

/** The running view of one destination. */
public interface IWmAuditDestinationAdmin
{
    public IWmDestinationConfig getConfiguration();
}
