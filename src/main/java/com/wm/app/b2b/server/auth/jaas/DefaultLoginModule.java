package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * Logs in as the fixed user "Default" for web service URLs (containing "/ws/") that have no web
 * service descriptor. It does this only when the basic login module has not already succeeded in
 * this login.
 */
public class DefaultLoginModule extends SagAbstractLoginModule {

	/** The userId of the authenticated user */
	private String userId;

	/**
	 * constructor
	 */
	public DefaultLoginModule() {
	}

	@Override
	public boolean abort() throws LoginException {
		// If userId is null, then the login failed somewhere in the phase 1,
		// and this (canonicalized) userId is necessary in Commit phase 2.
		userId = null;
		return true;
	}

	@Override
	public boolean commit() throws LoginException {
		if (userId != null) { // If userId is null, the login has not succeeded
								// in the phase 1
			createUserPrincipal = "true";

			// Add the user to the SagCredentials instance which is part of the
			// shared data
			// Needed to store credentials in the session down below
			SagCredentials sagCreds = (SagCredentials) sharedState
					.get("com.zallador.security.jaas.sagcredentials");
			// The shared state must hold a SagCredentials under this key. It is updated before
			// super.commit() runs.
			sagCreds.setUserName(userId);

			super.commit();

			if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
				SagUserPrincipal userPrincipal = new SagUserPrincipal();
				userPrincipal.setAuthenticated(true);
				userPrincipal.setName(userId);
				subject.getPrincipals().add(userPrincipal);
			}

			return true;
		}

		return false;
	}

	@Override
	protected void initConfiguration() {
		userId = null;
	}

	@Override
	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		// Shouldn't process or authorize IS Basic Login credentials. Return
		// False to give other modules a chance to process it
		String status = (String) sharedState.get("IS_BasicLoginModule_Success");
		// This key must match BasicLoginModule.IS_BASIC_LM_SUCCESS.
		if (status != null && status.equals("true"))
			return false;
		// If calling a web service URL with no matching web service descriptor,
		// authenticate user as default
		if (userCreds instanceof ISCredentials) {
			HttpHeader header = ((ISCredentials) userCreds).getRequestHeader();
			if (header == null)
				return false;
			String url = header.getRequestUrl();
			if (url == null)
				return false;
			// URLs without "/ws/" are never handled here.
			int p = url.indexOf("/ws/");
			if (p < 0)
				return false;
			WSDServiceName wsdSvcName = new WSDServiceName(url);
			NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName
					.getWsdNSName());			
			// When a descriptor exists, that service's own authentication applies and this module
			// declines.
			if (wsd == null) {
				// set to default, only if no service was found.
				userId = "Default";
				JournalLogger.log(28, 12, 6);
				
				return true;
			} else {
				userId = null;
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean logout() throws LoginException {
		userId = null;
		return true;
	}
}
