// Stand-in for the maker's shared caching library (who a cluster member is: its cluster's name and its own).
package com.talrero.sc.caching.api.config;

public interface IMemberIdentityConfig
{
    public String getClusterName();

    public void setClusterName(String name);

    public String getMemberName();

    public void setMemberName(String name);
}
