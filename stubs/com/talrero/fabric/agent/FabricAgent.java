/* Stand-in for the maker's policy enforcement agent (not available): the agent of this process, holding the policies handlers enforce. */
package com.talrero.fabric.agent;

import com.talrero.fabric.agent.policy.IPolicyManager;
import com.talrero.fabric.agent.policy.Policy;

import java.util.HashMap;
import java.util.Map;

public class FabricAgent
{
    private static final FabricAgent instance = new FabricAgent();

    private final Map<String, Policy> policies = new HashMap<String, Policy>();

    public static FabricAgent getInstance()
    {
        return instance;
    }

    /** The policies registered with the agent, by id. */
    public IPolicyManager getPolicyManager()
    {
        return new IPolicyManager() {
            public Policy lookupPolicy(String id)
            {
                synchronized (policies)
                {
                    return policies.get(id);
                }
            }

            public void registerPolicy(Policy policy)
            {
                synchronized (policies)
                {
                    policies.put(policy.getId(), policy);
                }
            }
        };
    }
}
