/*
 * Static helpers connect Apache Rampart WS-Security processing to the server for both web service
 * consumers and providers. On the consumer side, applySecurityConfiguration sets Rampart options
 * on an engaged client and stores a SecurityContext built from the pipeline under
 * "$IS.SECURITY.CONTEXT". On the provider side, getServerSideRampartConfigProperties returns the
 * same kind of settings as a table. Later callbacks read that context back from the message
 * context to resolve keystores, key aliases, partner certificates, credentials and trust stores.
 * Each resolution falls back through passed-in values, the endpoint alias, the HTTPS listener and
 * server Config properties.
 */
package com.wm.app.b2b.server.wss.security;

import com.zallador.wsstack.client.api.IWSBasicClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.Util;
import com.wm.security.cert.wmChainVerifier;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.message.token.BinarySecurity;
import org.apache.ws.security.message.token.PKIPathSecurity;

public class WSSecurityUtil {
	/**
	 * Server Config property names that resolveKeystoreAndKeyAliases reads as its last fallbacks:
	 * the sign pair when signing, the decrypt pair otherwise, and the SSL pair after both.
	 */
	public static final String OUTBOUND_SIGN_KEYSTORE_ALIAS="watt.security.sign.keyStoreAlias";	
	public static final String OUTBOUND_SIGN_KEY_ALIAS="watt.security.sign.keyAlias";	
	public static final String OUTBOUND_DECRYPT_KEYSTORE_ALIAS="watt.security.decrypt.keyStoreAlias";
	public static final String OUTBOUND_DECRYPT_KEY_ALIAS="watt.security.decrypt.keyAlias";
	public static final String OUTBOUND_SSL_KEYSTORE_ALIAS="watt.security.ssl.keyStoreAlias";	
	public static final String OUTBOUND_SSL_KEY_ALIAS="watt.security.ssl.keyAlias";
	public static final String IGNORE_EXPIRED_CHAINS="watt.security.ssl.ignoreExpiredChains";
	
	/**
	 * Config property names for timestamp settings. An endpoint alias's message info takes
	 * precedence over these, and the DEFAULT_ values below apply when neither source gives a
	 * usable value.
	 */
	public static final String WATT_SERVER_TIMESTAMP_PRECISION_IN_MS = "watt.server.ws.security.timestampPrecisionInMilliseconds";
	public static final String WATT_SERVER_TIMESTAMP_TTL = "watt.server.ws.security.timestampTimeToLive";
	public static final String WATT_SERVER_TIMESTAMP_MAX_SKEW = "watt.server.ws.security.timestampMaximumSkew";
	
	public static final boolean DEFAULT_TIMESTAMP_PRECISION_IN_MS = true;
	/**
	 * Fallback values used when the resolved number is out of range: TTL must be above zero, while
	 * skew may be zero or more.
	 */
	public static final int DEFAULT_TIMESTAMP_TTL = 300;
	public static final int DEFAULT_TIMESTAMP_MAX_SKEW = 300;
	
	/**
	 * Listener keys with this prefix identify HTTPS listeners, whose keyStore, alias and
	 * trustStore properties serve as provider-side fallbacks.
	 */
	public static final String HTTPS_LISTENER_KEY_PREFIX = "HTTPSListener@"; 
	
	/**
	 * Returns three elements: the KeyStore (possibly null), the keystore alias and the private key
	 * alias. Sources are tried in order until one yields a keystore alias: passed-in info
	 * (consumer side only), the endpoint alias's message info, the current HTTPS listener
	 * (provider side only), the sign or decrypt Config pair chosen by forSigning, then the SSL
	 * Config pair. If all of them are empty, the keystore is null and the aliases are whatever the
	 * last source held.
	 */
	public static Object[] resolveKeystoreAndKeyAliases(MessageContext messageContext, SecurityContext securityContext, boolean forSigning) throws LocalizedWSSecurityException {
		KeyStore resolvedKeystore = null;
		String resolvedKeystoreAlias = null;
		String resolvedPrivateKeyAlias = null;
		
		SecurityContext.PassedinInfo passedinInfo = securityContext.getPassedinInfo();
		if ((!messageContext.isServerSide()) && (passedinInfo != null)) {
			resolvedKeystoreAlias = passedinInfo.getKeyStoreAlias();
			resolvedPrivateKeyAlias = passedinInfo.getPrivateKeyAlias();											//we do not support signing/decrypting at the same time
			// With no keystore alias but a raw private key passed in, the key and its chain go
			// into a fresh in-memory keystore under the fixed alias $is.sign. The alias string
			// doubles as the entry password. The method returns at once without consulting other
			// sources, and the keystore alias in the result stays empty.
			if (Strings.isEmpty(resolvedKeystoreAlias) && (passedinInfo.getPrivateKey() != null)) {
				resolvedKeystore = createEmptyKeyStore();
				
				try {
					resolvedKeystore.setKeyEntry("$is.sign", passedinInfo.getPrivateKey(), "$is.sign".toCharArray(), passedinInfo.getCertChain());
				} catch (KeyStoreException ke) {
					JournalLogger.logError(9998, 88, ke);
					JournalLogger.logError(112, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.112", null, ke);
				}
				// Callers look the entry up by this alias, so it must match the alias used in
				// setKeyEntry above.
				resolvedPrivateKeyAlias = "$is.sign";
				
				return new Object[] {resolvedKeystore, resolvedKeystoreAlias, resolvedPrivateKeyAlias};
			}
		}
		
		// Each fallback assigns both aliases together, replacing any private key alias from an
		// earlier source. When passed-in info named a keystore alias, this block and every later
		// fallback are skipped.
		if (Strings.isEmpty(resolvedKeystoreAlias)) {				//resolve from current endpoint alias
			WSEndpoint endpoint = securityContext.getEndpoint();
			if ((endpoint != null) && (endpoint.getMessageInfo() != null)) {
				resolvedKeystoreAlias = endpoint.getMessageInfo().getKeyStoreAlias();
				resolvedPrivateKeyAlias = endpoint.getMessageInfo().getPrivateKeyAlias();
			}
		}
		
		if (messageContext.isServerSide()) {
			if (Strings.isEmpty(resolvedKeystoreAlias)) {
				// The listener key comes from per-invocation state. Non-HTTPS listeners, and keys
				// with no registered listener, contribute nothing.
				String listenerKey = InvokeState.getCurrentListenerKey();
				
				if ((listenerKey != null) && listenerKey.startsWith(HTTPS_LISTENER_KEY_PREFIX)) {
					ServerListenerIf listener = ListenerAdmin.getListener(listenerKey);
					
					if (listener != null) {
						Values properties = listener.getProperties();
						
						// The listener properties keyStore and alias are cast directly to String.
						resolvedKeystoreAlias = (String)properties.get("keyStore");
						resolvedPrivateKeyAlias = (String)properties.get("alias");
					}
				}			
			}
		}		
		
		if (Strings.isEmpty(resolvedKeystoreAlias)) {	//resolve from Config settings
			if (forSigning) {
				resolvedKeystoreAlias = Config.getProperty(OUTBOUND_SIGN_KEYSTORE_ALIAS);
				resolvedPrivateKeyAlias = Config.getProperty(OUTBOUND_SIGN_KEY_ALIAS);
			} else {
				resolvedKeystoreAlias = Config.getProperty(OUTBOUND_DECRYPT_KEYSTORE_ALIAS);
				resolvedPrivateKeyAlias = Config.getProperty(OUTBOUND_DECRYPT_KEY_ALIAS);
			}
		}
		
		if (Strings.isEmpty(resolvedKeystoreAlias)) {	//resolve from Config SSL settings, as last resort
			resolvedKeystoreAlias = Config.getProperty(OUTBOUND_SSL_KEYSTORE_ALIAS);
			resolvedPrivateKeyAlias = Config.getProperty(OUTBOUND_SSL_KEY_ALIAS);
		}
				
		// Only a non-empty alias is looked up. A lookup failure is journaled and rethrown with the
		// same message.
		if (!Strings.isEmpty(resolvedKeystoreAlias)) {
			try {
				resolvedKeystore = ISKeyStoreAccessorUtil.getKeyStore(resolvedKeystoreAlias);
			} catch (ServerException se) {
				JournalLogger.logError(9998, 88, se);
				//rethrow as wss exception with the same message
				throw new LocalizedWSSecurityException(se.getMessage());
			}			
		}
		
		return new Object[] {resolvedKeystore, resolvedKeystoreAlias, resolvedPrivateKeyAlias};
	}
	
	/**
	 * Consumer-side partner certificate. A certificate passed in with the invocation wins;
	 * otherwise the endpoint alias's message info supplies it, and null is returned if neither has
	 * one. A failure loading the endpoint's certificate is journaled with the alias name and
	 * rethrown as localized error 88.205.
	 */
	public static Certificate resolvePartnerCertificateOnConsumerSide(MessageContext messageContext, SecurityContext securityContext) throws LocalizedWSSecurityException {
		Certificate partnerCert = null;
		
		SecurityContext.PassedinInfo passedInfo = securityContext.getPassedinInfo();
		if ((passedInfo != null) && (passedInfo.getPartnerCert() != null)) {		//it had been manually overriden in invoke() invocation
			return passedInfo.getPartnerCert();
		}
		
		WSEndpoint endpoint = securityContext.getEndpoint();
		if ((partnerCert == null) && (endpoint != null) && (endpoint.getMessageInfo() != null)) {
			try {
				partnerCert = endpoint.getMessageInfo().getPartnerCertificate();
			} catch (ServerException se) {
				JournalLogger.logError(9998, 88, se);
				String[] substitutions = new String[] {endpoint.getAliasName()};
				JournalLogger.logError(205, 88, substitutions);
				
				throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.205", null, substitutions, se);
			}
		}
		
		return partnerCert;
	}
	
	/**
	 * Provider-side encryption certificate. The first choice is the certificate CertificateManager
	 * holds for the current authenticated user. The second is the request's signing certificate,
	 * recorded in the SecurityContext by extractSignatureCertificateFromResults. No passed-in
	 * override is consulted, and null is returned when neither exists.
	 */
	public static Certificate resolvePartnerCertificateForEncryptionOnProviderSide(MessageContext messageContext, SecurityContext securityContext) throws LocalizedWSSecurityException {
		//we do not allow partner encryption certificate to be overriden
		Certificate partnerCert = null;
		
		User authenticatedUser = InvokeState.getCurrentUser();
		
		if (authenticatedUser != null) {
			try {
				partnerCert = CertificateManager.getCertificateByUser(authenticatedUser, 20);
			} catch (CertificateException ce) {
				JournalLogger.logError(9998, 88, ce);
				JournalLogger.logError(115, 88);
				
				throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.115", null, ce);
			}
		}
		
		if (partnerCert == null) {
			partnerCert = securityContext.getSigningCertificate();
		}
		
		return partnerCert;
	}
	
	/**
	 * Returns {username, password}. The two are taken as a pair: the endpoint alias's credentials
	 * replace both only when the passed-in username is empty, so a passed-in password without a
	 * username is replaced when the endpoint supplies credentials. Expects passed-in info to be
	 * set, as createSecurityContext does.
	 */
	public static String[] resolveUsernamePassword(SecurityContext securityContext) {
		String username = securityContext.getPassedinInfo().getUser();
		String password = securityContext.getPassedinInfo().getPassword();
		
		if (Strings.isEmpty(username)) {	//we do not allow overriding either username or password
			WSEndpoint aliasEndpoint = securityContext.getEndpoint();
			if ((aliasEndpoint != null) && (aliasEndpoint.getMessageInfo() != null)) {
				username = aliasEndpoint.getMessageInfo().getUser();
				password = aliasEndpoint.getMessageInfo().getPassword();
			}
		}
		
		return new String[] {username, password};
	}
	
	/**
	 * Trust callback that returns true only when the chain passes both verifyChain and
	 * isTrustedChain on the verifier built from the resolved trust store. Failures building the
	 * verifier or checking the chain are journaled and yield false rather than an exception. A
	 * null certificate is untrusted.
	 */
	public static boolean verifyTrust(X509Certificate certificateToVerify, RampartMessageData rmd) {

		if (certificateToVerify == null) {
			return false;
		}
		
		MessageContext messageContext = rmd.getMsgContext();
		SecurityContext securityContext = (SecurityContext)messageContext.getProperty("$IS.SECURITY.CONTEXT");

		X509Certificate[] certificateChain = securityContext.getSigningCertificateChain();		
		// The chain recorded from a PKI path token is used only if its first element is the
		// certificate being checked. Otherwise the certificate is verified on its own as a
		// one-element chain.
		if ((certificateChain == null) || (!certificateToVerify.equals(certificateChain[0]))) {		//paranoia check
			certificateChain = new X509Certificate[] {certificateToVerify};
		}

		wmChainVerifier verifier = null;
		
		try {
			verifier = createChainVerifier(messageContext, securityContext);
		} catch (LocalizedWSSecurityException se) {
			JournalLogger.logError(9998, 88, se);
			return false;	//without a chain verifier nothing can be verified, so treat as untrusted
		}
		
		try {
			if (verifier.verifyChain(certificateChain) && verifier.isTrustedChain(certificateChain)) {
				return true;
			} else {
				JournalLogger.logError(114, 88);
				return false;
			}
		} catch (CertificateException ce) {	
			JournalLogger.logError(9998, 88, ce);
			JournalLogger.logError(114, 88);
			return false;
		}
	}

	/**
	 * Uses the default verifier unless a trust store alias resolves. In that case a fresh verifier
	 * is built for this call and given each certificate of that store as trusted. A failure
	 * reading the store becomes localized error 88.119.
	 */
	private static wmChainVerifier createChainVerifier(MessageContext messageContext, SecurityContext securityContext) throws LocalizedWSSecurityException {
		wmChainVerifier verifier = wmChainVerifier.getDefault();
		
		String resolvedTruststoreAlias = resolveTruststoreAlias(messageContext, securityContext);

		if (!Strings.isEmpty(resolvedTruststoreAlias)) {
			verifier = new wmChainVerifier();
	
			Certificate[] authorities = null;

			try {
				authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(resolvedTruststoreAlias);
				if (authorities != null) {
					for (Certificate authorityCert : authorities) {
						verifier.addTrustedCertificate((X509Certificate)authorityCert);
	                }
				}
			} catch (ServerException se) {
				JournalLogger.logError(9998, 88, se);
				JournalLogger.logError(119, 88);
				throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.119", null, se);
			}
		}
		
		return verifier;
	}

	/**
	 * The trust store alias comes from the endpoint alias's message info when that is non-empty.
	 * Otherwise, on the provider side only, it comes from the current HTTPS listener's trustStore
	 * property. Returns null when neither applies; unlike key resolution, there is no Config
	 * fallback.
	 */
	private static String resolveTruststoreAlias(MessageContext messageContext, SecurityContext securityContext) throws LocalizedWSSecurityException {
		String resolvedTruststoreAlias = null;
		
		WSEndpoint endpoint = securityContext.getEndpoint();
		
		if ((endpoint != null) && (endpoint.getMessageInfo() != null) && (!Strings.isEmpty(endpoint.getMessageInfo().getTrustStoreAlias()))) {
			resolvedTruststoreAlias = endpoint.getMessageInfo().getTrustStoreAlias();
		} else {
			if (messageContext.isServerSide() && (InvokeState.getCurrentListenerKey() != null) && InvokeState.getCurrentListenerKey().startsWith(HTTPS_LISTENER_KEY_PREFIX)) {
				ServerListenerIf listener = ListenerAdmin.getListener(InvokeState.getCurrentListenerKey());
				
				if (listener != null) {
					Values properties = listener.getProperties();
					resolvedTruststoreAlias = properties.getString("trustStore");
				}
			}	
		}
		
		return resolvedTruststoreAlias;
	}

	/**
	 * Provider-side counterpart of applySecurityConfiguration. It uses the same callback handler,
	 * crypto providers and fixed aliases, but the server-side policy validator. Timestamp values
	 * come from the provider endpoint alias resolved from the message context. $is.sign matches
	 * the alias under which resolveKeystoreAndKeyAliases stores a passed-in private key.
	 */
	public static Hashtable<String, Object> getServerSideRampartConfigProperties(MessageContext messageContext) throws LocalizedWSSecurityException {
		Hashtable<String, Object> serverRampartConfiguration = new Hashtable<String, Object>(10);
		
		serverRampartConfiguration.put("PASSWORD_CALLBACK_HANDLER_CLASS", PasswordCallbackHandler.class.getName());
		
		serverRampartConfiguration.put("USER_CERTIFICATE_ALIAS", "$is.sign");
		serverRampartConfiguration.put("SUPPORTING_USER_CERTIFICATE_ALIAS", "$is.sign");
		serverRampartConfiguration.put("CRYPTO_PROVIDER_SIGN", SignatureCrypto.class.getName());
		serverRampartConfiguration.put("ENCRYPTION_USER", "$is.encrypt");
		serverRampartConfiguration.put("SUPPORTING_ENCRYPTION_USER", "$is.encrypt");
		serverRampartConfiguration.put("CRYPTO_PROVIDER_ENCRYPT", EncryptionCrypto.class.getName());

		serverRampartConfiguration.put("POLICY_VALIDATOR_CLASS", ISServerSidePolicyBasedResultsValidator.class.getName());
		
		// fetchEndpointAlias may return null, in which case the timestamp getters fall back to
		// Config.
		WSEndpoint endpointAlias = fetchEndpointAlias(messageContext);
		serverRampartConfiguration.put("TIMESTAMP_PRECISION_IN_MS", getTimestampPrecisionInMillis(endpointAlias));
		serverRampartConfiguration.put("TIMESTAMP_TTL", getTimestampTimeToLive(endpointAlias));
		serverRampartConfiguration.put("TIMESTAMP_MAX_SKEW", getTimestampMaximumSkew(endpointAlias));
		
		return serverRampartConfiguration;
	}

	/**
	 * Consumer-side setup for one client. Rampart options are set only when the rampart module is
	 * engaged. A SecurityContext is then built from the pipeline and stored under
	 * $IS.SECURITY.CONTEXT, so the crypto and callback classes can resolve keys later. Malformed
	 * pipeline data from createSecurityContext raises ServerException before USERNAME is set.
	 */
	public static void applySecurityConfiguration(IWSBasicClient client, IData pipeline, NSWSDescriptor wsd, WSEndpoint endpointAlias) throws ServerException {
		//don't set rampart security settings when rampart is not engaged
		if (!client.isEngaged("rampart")) {
			return;
		}

		IWSOptions clientOptions = client.getWSOptions();
		
		clientOptions.setProperty("PASSWORD_CALLBACK_HANDLER_CLASS", PasswordCallbackHandler.class.getName());
		
		clientOptions.setProperty("USER_CERTIFICATE_ALIAS", "$is.sign");
		clientOptions.setProperty("SUPPORTING_USER_CERTIFICATE_ALIAS", "$is.sign");
		clientOptions.setProperty("CRYPTO_PROVIDER_SIGN", SignatureCrypto.class.getName());
		clientOptions.setProperty("ENCRYPTION_USER", "$is.encrypt");
		clientOptions.setProperty("SUPPORTING_ENCRYPTION_USER", "$is.encrypt");
		clientOptions.setProperty("CRYPTO_PROVIDER_ENCRYPT", EncryptionCrypto.class.getName());
		
		clientOptions.setProperty("POLICY_VALIDATOR_CLASS", ISClientSidePolicyBasedResultsValidator.class.getName());
		
		clientOptions.setProperty("TIMESTAMP_PRECISION_IN_MS", getTimestampPrecisionInMillis(endpointAlias));
		clientOptions.setProperty("TIMESTAMP_TTL", getTimestampTimeToLive(endpointAlias));
		clientOptions.setProperty("TIMESTAMP_MAX_SKEW", getTimestampMaximumSkew(endpointAlias));
		
		clientOptions.setProperty("enableRequiredPartsValidation", "true");
		clientOptions.setProperty("enableRequiredElementsXPathCompatibility", "true");
		
		//security context allows later resolution of passed-in info and endpoint alias
		SecurityContext securityContext = createSecurityContext(pipeline, wsd, endpointAlias);
		
		clientOptions.setProperty("$IS.SECURITY.CONTEXT", securityContext);
		
		String[] resolvedUserPassword = resolveUsernamePassword(securityContext);

		// USERNAME is set only when a user was resolved. The password is not put into the options
		// here and stays in the SecurityContext.
		if (resolvedUserPassword[0] != null) {
			clientOptions.setProperty("USERNAME", resolvedUserPassword[0]);
		}
	}
	
	/**
	 * The endpoint value wins when set; otherwise the boolean Config property is used, defaulting
	 * to true. The result is returned as the string "true" or "false".
	 */
	private static String getTimestampPrecisionInMillis(WSEndpoint endpointAlias) {
		WSEndpoint.MessageInfo messageInfo = null;
		if (endpointAlias != null){
			messageInfo = endpointAlias.getMessageInfo();
		}
		if (messageInfo != null && messageInfo.getTimestampPrecisionInMillis() != null) {
			return messageInfo.getTimestampPrecisionInMillis().toString();
		}
	    // The Config getters here take the default first and the property name second.
	    return String.valueOf(Config.getBooleanProperty(DEFAULT_TIMESTAMP_PRECISION_IN_MS,
	    		WATT_SERVER_TIMESTAMP_PRECISION_IN_MS));
	}
	
	/**
	 * Uses the endpoint value, else the Config property defaulting to 300. A result of zero or
	 * less from either source is replaced by 300: for example, an endpoint TTL of 0 gives "300",
	 * and a Config value of -5 also gives "300".
	 */
	private static String getTimestampTimeToLive(WSEndpoint endpointAlias) {
		WSEndpoint.MessageInfo messageInfo = null;
		if (endpointAlias != null){
			messageInfo = endpointAlias.getMessageInfo();
		}
		int timeToLive = -1;
		if (messageInfo != null && messageInfo.getTimestampTimeToLive() != null) {
			timeToLive = messageInfo.getTimestampTimeToLive();
		} else {
			timeToLive = Config.getIntProperty(DEFAULT_TIMESTAMP_TTL,
					WATT_SERVER_TIMESTAMP_TTL);
		}
		if (timeToLive <= 0){
			timeToLive = DEFAULT_TIMESTAMP_TTL;
		}
	    return String.valueOf(timeToLive);
	}
	
	/**
	 * Same shape as the TTL getter, but zero is kept: only a negative skew falls back to 300, so
	 * an endpoint skew of 0 yields "0".
	 */
	private static String getTimestampMaximumSkew(WSEndpoint endpointAlias) {
		WSEndpoint.MessageInfo messageInfo = null;
		if (endpointAlias != null){
			messageInfo = endpointAlias.getMessageInfo();
		}
		int maxSkew = -1;
		if (messageInfo != null && messageInfo.getTimestampMaximumSkew() != null) {
			maxSkew = messageInfo.getTimestampMaximumSkew();
		} else {
			maxSkew = Config.getIntProperty(DEFAULT_TIMESTAMP_MAX_SKEW,
					WATT_SERVER_TIMESTAMP_MAX_SKEW);
		}
		if (maxSkew < 0){
			maxSkew = DEFAULT_TIMESTAMP_MAX_SKEW;
		}			

		return String.valueOf(maxSkew);
	}

	/**
	 * Builds the per-invocation SecurityContext from pipeline field auth/message. It reads user
	 * and pass, serverCerts (keyStoreAlias and keyAlias, or a raw privateKey and certChain), and
	 * partnerCert. A missing auth or message leaves the passed-in info empty but present.
	 * Malformed values are journaled and raised as ServerException, and an HSM keystore alias is
	 * rejected.
	 */
	private static SecurityContext createSecurityContext(IData pipeline, NSWSDescriptor wsd, WSEndpoint endpointAlias) throws ServerException {
		SecurityContext securityContext = new SecurityContext();
		securityContext.setWebServiceDescriptor(wsd);
		securityContext.setEndpoint(endpointAlias);
		
		SecurityContext.PassedinInfo passedinInfo = new SecurityContext.PassedinInfo();
		securityContext.setPassedinInfo(passedinInfo);
		
		//now fetching auth info
		IData authInfo = null;
		IDataCursor pipelineCursor = pipeline.getCursor();
		if (pipelineCursor.first("auth")) {
			authInfo = (IData)pipelineCursor.getValue();
		}
		// The pipeline cursor is only needed to fetch auth, so it is destroyed before auth is
		// parsed.
		pipelineCursor.destroy();
		
		if(authInfo != null) {
			IDataCursor authInfoCursor = authInfo.getCursor();
			if (authInfoCursor.first("message")) {
				IData messageInfo = (IData)authInfoCursor.getValue();
				if (messageInfo != null) {
					Object obj = null;
					IDataCursor messageInfoCursor = messageInfo.getCursor();
					String messageUser = IDataUtil.getString(messageInfoCursor, "user");
					String messagePass = IDataUtil.getString(messageInfoCursor, "pass");

					//a user without a password gets an empty password
					if (messageUser != null && messageUser.trim().length() > 0) {
						if (messagePass == null) {
							messagePass = "";
						}
					}

					// Both are set even when null, so a missing user lets resolveUsernamePassword
					// fall back to the endpoint alias.
					passedinInfo.setUser(messageUser);
					passedinInfo.setPassword(messagePass);
					
					IData serverCerts = null;
					if (messageInfoCursor.first("serverCerts")) {
						serverCerts = (IData) messageInfoCursor.getValue();
					}
					if (serverCerts != null) {
						IDataCursor serverCertsCursor = serverCerts.getCursor();
						String messageKeyStoreAlias = IDataUtil.getString(serverCertsCursor, "keyStoreAlias");
						String messagePrivateKeyAlias = IDataUtil.getString(serverCertsCursor, "keyAlias");
						
						passedinInfo.setKeyStoreAlias(messageKeyStoreAlias);
						passedinInfo.setPrivateKeyAlias(messagePrivateKeyAlias);
						
						// An HSM-backed keystore alias cannot be passed in. The ServerException
						// raised for it is caught by the generic handler below and rewrapped as
						// ServiceException, as is any failure of the isHsm check itself.
						if (!Strings.isEmpty(messageKeyStoreAlias)) {			
							try {
								if (ISKeyStoreAccessorUtil.isHsm(messageKeyStoreAlias)) {
									JournalLogger.logError(212, 88);
									
									throw new ServerException(B2BCoreMsgBundle.class, "88.212", "");
								}
							} catch (Exception e) {
								JournalLogger.logError(9998, 88, e);						
								throw new ServiceException(e);
							}
						}
						
						// Raw key material is read only when the keyStoreAlias value is null. An
						// empty-string alias skips both the HSM check above and this block.
						if (messageKeyStoreAlias == null) {
							obj = IDataUtil.get(serverCertsCursor, "privateKey");
							if (obj != null) {
								// privateKey must be a byte array; any other type is rejected with
								// 88.109.
								if (obj instanceof byte[]) {
									byte[] messagePrivateKey = (byte[])obj;
										//Note: in this part private key can come with or without Base64 encoding
									PrivateKey privateKey = null;
									// The bytes are parsed as-is first. Only if that fails are
									// they Base64-decoded and parsed again, and a second failure
									// is reported as 88.109.
									try {
										privateKey = Util.loadRSAPrivateKey(messagePrivateKey);
									} catch (InvalidKeyException e1) {
										try {
											//assume this is Base64 encoded and try to unpack
											byte[] decodedPrivateKey = Base64.decode(messagePrivateKey);
											privateKey = Util.loadRSAPrivateKey(decodedPrivateKey);
										} catch (InvalidKeyException ee) {
											JournalLogger.logError(9998, 88, ee);
											JournalLogger.logError(109, 88);
											throw new ServerException(B2BCoreMsgBundle.class, "88.109", "", ee, null);
										}
									}
									
									passedinInfo.setPrivateKey(privateKey);								
								} else {
									JournalLogger.logError(109, 88);
									throw new ServerException(B2BCoreMsgBundle.class, "88.109", "");
								}
							}
							
							obj = IDataUtil.get(serverCertsCursor, "certChain");
							if (obj != null) {
								if (obj instanceof Object[]) {
									// A first pass checks that every element is a byte array
									// before any certificate is parsed, so a mixed array fails
									// with 88.110 without loading anything.
									byte[][] messageCertChain = new byte[((Object[])obj).length][];
									int i = 0;
									for (Object eachElement: (Object[])obj) {
										if (eachElement instanceof byte[]) {
											messageCertChain[i++] = (byte[]) eachElement;
										} else {
											JournalLogger.logError(110, 88);
											throw new ServerException(B2BCoreMsgBundle.class, "88.110", "");
										}
									}
									
									Certificate[] certificateChain = new Certificate[messageCertChain.length];
									
									// Order is preserved: input element j becomes chain position
									// j. setKeyEntry in resolveKeystoreAndKeyAliases pairs this
									// chain with the private key.
									for (int j=0;j<messageCertChain.length;j++) {
				                    	try {
											certificateChain[j] = Util.loadCertificate(messageCertChain[j]);
										} catch (CertificateException ce) {
											JournalLogger.logError(9998, 88, ce);
											JournalLogger.logError(110, 88);
											throw new ServerException(B2BCoreMsgBundle.class, "88.110", "", ce, null);
										}
				                    }
									
									passedinInfo.setCertChain(certificateChain);
								} else {
									JournalLogger.logError(110, 88);
									throw new ServerException(B2BCoreMsgBundle.class, "88.110", "");
								}
							}
						}

						serverCertsCursor.destroy();
					}
					
					// partnerCert is read independently of serverCerts, so it applies even when a
					// keystore alias was passed in. It must be a byte array holding one
					// certificate.
					obj = IDataUtil.get(messageInfoCursor, "partnerCert");
					byte[] messagePartnerCert = null;
					if (obj != null) {
						if (obj instanceof byte[]) {
							messagePartnerCert = (byte[]) obj;
							try {
								passedinInfo.setPartnerCert(Util.loadCertificate(messagePartnerCert));
							} catch (CertificateException ce) {
								JournalLogger.logError(9998, 88, ce);
								JournalLogger.logError(204, 88);
								throw new ServerException(B2BCoreMsgBundle.class, "88.204", "", ce, null);
							}
						} else {
							JournalLogger.logError(121, 88);
							throw new ServerException(B2BCoreMsgBundle.class, "88.204", "");
						}
					}					
					messageInfoCursor.destroy();
				}
			}
			authInfoCursor.destroy();
		}
		return securityContext;
	}
	
	/**
	 * Creates an empty in-memory keystore of the JVM default type; load(null) initializes it
	 * without reading any stream. Because Throwable is caught, every failure, Errors included, is
	 * journaled and rethrown as localized error 88.107.
	 */
	public static KeyStore createEmptyKeyStore() throws LocalizedWSSecurityException {
		try {
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(null);

			return keystore;
		} catch (Throwable t) {
			JournalLogger.logError(9998, 88, t);
			JournalLogger.logError(107, 88);
			throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.107", null, t);
		}
	}
	
	/**
	 * Unwraps the chain AxisFault to RampartException to LocalizedWSSecurityException into a new
	 * AxisFault carrying the localized message and the original sub-codes. The existing fault code
	 * is kept if set; otherwise the supplied faultCode is used. Any other cause chain returns the
	 * original fault unchanged.
	 */
	public static AxisFault createAxisFaultForRampartException(AxisFault fault, QName faultCode) {
		//unwrap a LocalizedWSSecurityException wrapped in a RampartException
		Throwable securityException = fault.getCause();
		
		if (securityException instanceof RampartException) {
			Throwable actualException = securityException.getCause();
			
			if (actualException instanceof LocalizedWSSecurityException) {
				if (fault.getFaultCode() != null) {						//if already set by the server, reuse
					faultCode = fault.getFaultCode();
				}
				
				fault = new AxisFault(faultCode, fault.getFaultSubCodes(), actualException.getLocalizedMessage(), actualException);
			}
		}
		
		return fault;
	}
	
	/**
	 * Resolves the provider endpoint alias from the binder stored under $IS.BINDER, using its port
	 * alias and its transport type upper-cased to a TransportType name; for example, "https"
	 * becomes HTTPS. Returns null when there is no binder or no non-blank port alias. Lookup
	 * failures, including an unknown transport name, become localized error 88.200.
	 */
	public static WSEndpoint fetchEndpointAlias(MessageContext messageContext) throws LocalizedWSSecurityException {
		NSWSDescriptor wsDesc = (NSWSDescriptor)messageContext.getProperty("$IS.WSD");
		
		WSBinder binder = (WSBinder)messageContext.getProperty("$IS.BINDER");
		//without a binder no provider endpoint alias can be resolved
		if(binder == null) {
			// The warning reads the descriptor stored under $IS.WSD, so that property is expected
			// to be present when the binder is missing.
			JournalLogger.logWarning(211, 88, new String[]{messageContext.getSoapAction(), wsDesc.getNSName().getFullName()});
		} else {
			String portAlias = binder.getPortAlias();
		
			if (portAlias != null && portAlias.trim().length() > 0) {
				try {
					return WSEndpointManagerFacade.getProviderEndpoint(portAlias, WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));
				} catch (Exception e) {
					JournalLogger.logError(9998, 88, e);
					String[] substitutions = new String[] {binder.getTransportType().toUpperCase(), portAlias};
					JournalLogger.logError(200, 88, substitutions);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.200", null, substitutions, e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Records in the SecurityContext what the processed security header carried about the sender.
	 * On the provider side, the signature result's certificate becomes the signing certificate
	 * used by resolvePartnerCertificateForEncryptionOnProviderSide. On both sides, the first PKI
	 * path token supplies the signing chain that verifyTrust checks. A null results vector does
	 * nothing.
	 */
	public static void extractSignatureCertificateFromResults(Vector results) {
		if (results != null) {
			MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
			final SecurityContext securityContext = (SecurityContext)currentMessageContext.getProperty("$IS.SECURITY.CONTEXT");
			

			if (currentMessageContext.isServerSide()) {
				//see if there were signatures - if there are, extract certificate and propagate
				WSSecurityEngineResult result = org.apache.ws.security.util.WSSecurityUtil.fetchActionResult(results, 2);
	
				if (result != null) {
					X509Certificate partnerCertificate = (X509Certificate) result.get("x509-certificate");
		
					// Recorded only when both the context and the certificate exist; otherwise any
					// earlier value is left as it was.
					if ((securityContext != null) && (partnerCertificate != null)) {
						securityContext.setSigningCertificate(partnerCertificate);
					}
				}
			}
			
			//extract partner certificate chain if there was any
			Vector<WSSecurityEngineResult> bstResults = org.apache.ws.security.util.WSSecurityUtil.fetchAllActionResults(results, 4096, new Vector<WSSecurityEngineResult>(5));
			
			if (!bstResults.isEmpty()) {	//take the chain from the first PKI path token
				for (WSSecurityEngineResult oneBSTResult: bstResults) {
					BinarySecurity binarySecurityToken = (BinarySecurity) oneBSTResult.get("binary-security-token");
					
					if (binarySecurityToken instanceof PKIPathSecurity) {
						securityContext.setSigningCertificateChain((X509Certificate[]) oneBSTResult.get("x509-certificates"));
						// Stopping here keeps the first PKI path chain, and any later ones are
						// ignored.
						break;
					}
				}
			}
		}
	}
}
