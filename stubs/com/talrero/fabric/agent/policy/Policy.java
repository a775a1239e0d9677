/* Stand-in for the maker's policy enforcement agent (not available): a policy: its id and its settings. */
package com.talrero.fabric.agent.policy;

import java.util.HashMap;
import java.util.Map;

public class Policy
{
    private final String id;
    private final Map<String, String> settings = new HashMap<String, String>();

    public Policy(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public Map<String, String> getSettings()
    {
        return settings;
    }
}
