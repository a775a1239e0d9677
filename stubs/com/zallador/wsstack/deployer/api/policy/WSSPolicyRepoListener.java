/* Stand-in for the maker's web service stack layer (not available): told when the policy files of the repository come, change or go. */
package com.zallador.wsstack.deployer.api.policy;

import java.io.File;
import java.util.Collection;

import org.apache.neethi.Policy;

public interface WSSPolicyRepoListener
{
    public void handlePolicyAdded(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);

    public void handlePolicyFileDeleted(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);

    /** A file that holds no usable policy. */
    public void handlePolicyFileDiscarded(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);

    public void handlePolicyFileUpdated(String oldPolicyId, String newPolicyId, Policy newPolicy, File policyFile,
                                        Collection<PolicyMessage> messages);
}
