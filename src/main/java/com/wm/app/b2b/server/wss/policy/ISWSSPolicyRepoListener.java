package com.wm.app.b2b.server.wss.policy;

import com.zallador.wsstack.deployer.api.policy.PolicyMessage;
import com.zallador.wsstack.deployer.api.policy.WSSPolicyRepoListener;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.neethi.Policy;

/**
 * An Event Listener for Policy repository events
 * 
 */
public class ISWSSPolicyRepoListener implements
		WSSPolicyRepoListener {
	/**
	 * Handler for the event of a policy file being added to the repository
	 * 
	 * @param wssPolicyId
	 *            - The policy id
	 * @param pf
	 *            - The policy file
	 * @param p
	 *            - The policy
	 * @param collection
	 *            - A collection of messages flagged during the processing of
	 *            the policy
	 */
	public void handlePolicyAdded(String wssPolicyId, File pf, Policy p,
			Collection<PolicyMessage> collection) {

		JournalLogger.logInfo(100, 141, new String[] { pf.getName(), wssPolicyId });

		List<NSWSDescriptor> wsds = Namespace.getAllWebServiceDescriptors();

		// update all non-compat mode, inbound services
		for (NSWSDescriptor wsd : wsds) {
			if (!wsd.isCompatibilityModeEnabled() && wsd.isInbound()) {
				String[] policyIds = wsd.getPolicyIds();

				if (policyIds == null)
					continue;

				// A descriptor is registered at most once per event: the break stops the scan
				// after the first matching id, so duplicate ids do not register it twice.
				for (String policyId : policyIds) {
					if (policyId.equals(wssPolicyId)) {
						try {
							JournalLogger.logInfo(108, 141, new String[] {
									wsd.getNSName().getFullName(),
									pf.getName(), wssPolicyId });

							// register the provider with axis
							WSStackDeploymentUtils
									.registerWSDProviderWithAxis(wsd);
							break;
						} catch (ServiceException se) {
							JournalLogger.logError(9998, 141, se);
							Server.logError(se);
						}
					}
				}
			}
		}
		
        // log each non-compat mode, outbound WSD that references the policy

        for (NSWSDescriptor wsd : wsds) {
			if (!wsd.isCompatibilityModeEnabled() && !wsd.isInbound()) {
				String[] policyIds = wsd.getPolicyIds();

				// Descriptors with no policies attached are skipped rather than treated as empty.
				if (policyIds == null)
					continue;

				for (String policyId : policyIds) {
					if (policyId.equals(wssPolicyId)) {
						JournalLogger.logInfo(108, 141, new String[] {
								wsd.getNSName().getFullName(), pf.getName(),
								wssPolicyId });
						break;
					}
				}
			}
		}
	}

	/**
	 * Handler for the event of a policy file being removed from the repository
	 * 
	 * @param wssPolicyId
	 *            - The policy id
	 * @param pf
	 *            - The policy file
	 * @param p
	 *            - The policy
	 * @param collection
	 *            - A collection of messages flagged during the processing of
	 *            the file
	 */
	public void handlePolicyFileDeleted(String wssPolicyId, File pf, Policy p,
			Collection<PolicyMessage> collection) {

		JournalLogger.logInfo(102, 141, new String[] { pf.getName(), wssPolicyId });

		Collection<String> deregisteredServices;

		// deregister all services associated with the policy being deleted
		deregisteredServices = deregisterAxisServices(wssPolicyId);

		// Null comes back when the policy id is null or blank, in which case nothing is logged.
		if (deregisteredServices != null) {
			for (String wsdSvc : deregisteredServices) {

				// warn about each affected WSD
				JournalLogger.logWarning(103, 141, new String[] {
						new WSDServiceName(wsdSvc).getWSDName(), pf.getName(),
						wssPolicyId });
			}
		}
	}

	/**
	 * Handler for the event of a policy file being discarded from the
	 * repository
	 * 
	 * @param wssPolicyId
	 *            - The policy id
	 * @param pf
	 *            - The policy file
	 * @param p
	 *            - The policy
	 * @param collection
	 *            - A collection of messages flagged during the processing of
	 *            the file
	 * 
	 *            This method writes a journal note which contains all the
	 *            messages flagged for the policy file
	 */
	public void handlePolicyFileDiscarded(String wssPolicyId, File pf, Policy p,
			Collection<PolicyMessage> collection) {
		// Starts empty so the journal note still carries a (blank) message list when no messages
		// were flagged.
		String msgStr = "";

		if (collection != null && collection.size() > 0) {
            for (PolicyMessage message : collection) {
                // Each message is followed by "; ", so two messages "a" and "b" give "a; b; ".
                msgStr += message.getMessage();
                msgStr += "; ";
            }
		}

		JournalLogger.logWarning(101, 141, new String[] {
				pf.getName(), wssPolicyId, msgStr });
	}

	/**
	 * Handler for the event of a policy file being updated
	 * 
	 * @param oldWSSPolicyId
	 *            - The old WSSPolicyId
	 * @param newWSSPolicyId
	 *            - The new WSSPolicyId
	 * @param newPolicy
	 *            - The new policy
	 * @param pf
	 *            - The policy file
	 * @param collection
	 *            - A collection of messages flagged during the processing of
	 *            the file
	 * 
	 *            This method basically handles two cases:
	 *            
	 *            case 1: the policy id has changed -- services referencing
	 *            the old id are deregistered
	 *            
	 *            case 2: the policy id has not changed -- the services using
	 *            the policy are updated
	 */
	public void handlePolicyFileUpdated(String oldWSSPolicyId,
			String newWSSPolicyId, Policy newPolicy, File pf,
			Collection<PolicyMessage> collection) {

		Collection<String> deregisteredServices;

		/*
		 * case 1: if the policy id has been changed, deregister the
		 * services that were referencing the previous id and warn about
		 * each affected WSD
		 */

		if (!oldWSSPolicyId.equals(newWSSPolicyId)) {
			JournalLogger.logInfo(105, 141, new String[] {
					oldWSSPolicyId, newWSSPolicyId, pf.getName() });

			// deregister all services associated with the old policy id
			deregisteredServices = deregisterAxisServices(oldWSSPolicyId);

			if (deregisteredServices != null) {
				for (String wsdSvc : deregisteredServices) {
					JournalLogger.logWarning(107, 141,
							new String[] {
									new WSDServiceName(wsdSvc).getWSDName(),
									pf.getName(), oldWSSPolicyId,
									newWSSPolicyId });
				}
			}
		} else {	// case 2: policy id has not changed 
			JournalLogger.logInfo(106, 141, new String[] { pf.getName(), newWSSPolicyId });

			try {
				// With an unchanged id, services keep their registration and only their policy is
				// refreshed.
				PolicyManagerFactory.newInstance().getPolicyManager().updateServices(newWSSPolicyId);
			} catch (WSSPolicyException pe) {
				JournalLogger.logError(9998, 141, pe);
			}
		}
	}

	/**
	 * Deregister axis services and collect any WSD's (non-compat oriented,
	 * outbound) referencing given policy
	 * 
	 * @param policyId
	 *            The wssPolicyId whose services are deregistered.
	 * @return A collection of deregistered services
	 */
	private Collection<String> deregisterAxisServices(String policyId) {
		Collection<String> deregisteredServices = null;

		// A null or blank id has no associated services, so nothing is deregistered and null is
		// returned.
		if (policyId == null || policyId.trim().length() == 0)
			return null;

		// remove all server services associated with the policy
		try {
			// If this lookup throws, an empty collection is used so the outbound scan below
			// still runs.
			deregisteredServices = PolicyManagerFactory.newInstance().getPolicyManager().getAssociatedServices(policyId);
		} catch (WSSPolicyException pe) {
			JournalLogger.logError(9998, 141, pe);
			deregisteredServices = new ArrayList<String>();
		}

		// Server services are deregistered first; outbound descriptor names are appended
		// afterwards to the same collection, so the caller gets both kinds mixed.
		for (String axisSvc : deregisteredServices) {
			try {
				WSStackDeploymentUtils.deregisterAxisService(axisSvc);
			} catch (ServiceException se) {
				JournalLogger.logError(9998, 141, se);
			}
		}

        // collect any non-compat mode, outbound WSD's referencing the policy

		List<NSWSDescriptor> wsds = Namespace.getAllWebServiceDescriptors();

        for (NSWSDescriptor wsd : wsds) {
			if (!wsd.isCompatibilityModeEnabled() && !wsd.isInbound()) {
				String[] policyIds = wsd.getPolicyIds();

				if (policyIds == null)
					continue;

				for (String id : policyIds) {
					if (id.equals(policyId)) {
						// Adds to the collection returned by the policy manager, which therefore
						// has to be modifiable.
						deregisteredServices.add(wsd.getNSName().getFullName());
						break;
					}
				}
			}
		}

		return deregisteredServices;
	}
}
