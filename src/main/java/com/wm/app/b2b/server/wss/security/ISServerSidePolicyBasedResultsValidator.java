/*
 * Server-side results validator built on ISPolicyValidatorCallback that first extracts the signing
 * certificate from the WSS4J results through WSSecurityUtil and then runs the parent validation.
 * Certificate trust checks go to WSSecurityUtil.verifyTrust.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.wss.ISPolicyValidatorCallback;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.ValidatorData;

public class ISServerSidePolicyBasedResultsValidator extends
		ISPolicyValidatorCallback {

	@SuppressWarnings("unchecked")
	@Override
    public void validate(ValidatorData data, Vector results)
            throws RampartException {

		WSSecurityUtil.extractSignatureCertificateFromResults(results);
        
        super.validate(data, results);
    }
	
	protected boolean verifyTrust(X509Certificate certs,
			RampartMessageData rmd) throws RampartException {
		return WSSecurityUtil.verifyTrust(certs, rmd);
	}
}
