/* Stand-in for the maker's web service stack layer (not available): attaches the repository's policies to the bindings of deployed services. */
package com.zallador.wsstack.deployer.api.policy;

import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyNotFoundException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.apache.axis2.description.AxisBinding;

public interface IWSPolicyManager
{
    /** Attaches a policy to a binding (and its service), engaging the security module when it asks for security. */
    public void attachPolicy(String policyId, AxisBinding binding, boolean persist) throws WSSPolicyException;

    public void detachPolicy(AxisBinding binding) throws WSSPolicyException;

    /** The policy ids with the names of their files. */
    public Map<String, String> listPolicies();

    /** The policy's XML. */
    public InputStream retrievePolicy(String policyId) throws WSSPolicyNotFoundException;

    /** The names of the deployed services a policy is attached to. */
    public Collection<String> getAssociatedServices(String policyId) throws WSSPolicyException;

    /** Attaches the policy again, as it now reads, to the services it is attached to. */
    public void updateServices(String policyId) throws WSSPolicyException;
}
