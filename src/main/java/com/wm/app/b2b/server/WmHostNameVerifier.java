package com.wm.app.b2b.server;

import com.entrust.toolkit.x509.directory.EntrustHostnameVerifier;

/**
 * WmHostNameVerifier is a utility class that is responsible for implementation 
 * of HostVerification 
 */
class WmHostNameVerifier extends EntrustHostnameVerifier
{
	/**
	 * Verifies if the input host is equal to the host name in the CN(Common Name/
	 * subject name) field or the host in the subjectAltName field of input 
	 * certificate. 
	 * It uses the EntrustHostnameVerifier to do verification.
	 * 
	 * @param hostname The name of host to verify.
	 * @param certmap The hostnames in the CN field. 
	 * 
	 * @return <code>true</code> if a match is found for host,
	 *  <code>false</code> otherwise.
     */ 
	 public boolean verifyServer(String hostname, String[] certmap)
	 {
		// Passes the host and the certificate names straight to EntrustHostnameVerifier and
		// returns its result unchanged. This class adds no checks of its own.
		return(super.verifyServer(hostname, certmap));
	 }
};
