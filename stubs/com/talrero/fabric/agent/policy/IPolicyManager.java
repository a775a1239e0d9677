/* Stand-in for the maker's policy enforcement agent (not available): the policies of the agent. */
package com.talrero.fabric.agent.policy;

public interface IPolicyManager
{
    /** The policy of that id; null for none. */
    public Policy lookupPolicy(String id);

    public void registerPolicy(Policy policy);
}
