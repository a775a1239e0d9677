// Stand-in for the maker's shared caching library (member identity setting). A cluster name is
// required, at most 32 characters, without dots or spaces.
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.CachingConfigException;
import com.talrero.sc.caching.api.config.IMemberIdentityConfig;

public class MemberIdentityConfig implements IMemberIdentityConfig
{
    private String clusterName;
    private String memberName;

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String name)
    {
        clusterName = name;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public void setMemberName(String name)
    {
        memberName = name;
    }

    public void validateConfig() throws CachingConfigException
    {
        if (clusterName == null || clusterName.length() == 0 || clusterName.length() > 32
                || clusterName.indexOf('.') >= 0 || clusterName.indexOf(' ') >= 0)
            throw new CachingConfigException("Invalid cluster name: " + clusterName);
    }
}
