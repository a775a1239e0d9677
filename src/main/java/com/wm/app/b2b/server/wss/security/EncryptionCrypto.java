/*
 * Supplies WSS4J with keys for XML encryption and decryption, chosen by the message's side and
 * flow. initializeCrypto runs until it succeeds once. For provider inbound requests and consumer
 * inbound responses or faults, it loads the keystore and the keystore and private key aliases
 * through WSSecurityUtil. For outbound messages it puts the partner certificate alone into a new
 * in-memory keystore. Alias lookups throw a localized exception rather than return an empty alias.
 * On inbound flows, getPrivateKey replaces the caller's password with the one stored for the
 * resolved alias.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Properties;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSSecurityException;

public class EncryptionCrypto extends AbstractCrypto {
	
	/**
	 * Creates a new instance of EncryptionCrypto
	 * 
	 * @param properties
	 *            - not used
	 * @param loader
	 *            - not used
	 */
	public EncryptionCrypto(Properties properties, ClassLoader loader) {
		// Both arguments are ignored; all configuration comes from the current message context
		// during initializeCrypto.
		super();
	}
	
	@Override
	protected void initializeCrypto() throws WSSecurityException {
		
		if (isInitialized)
			return;
		
		// Must run first: it sets _currentMessageContext and _securityContext, which every branch
		// below reads.
		super.initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		// Passed as false in both decrypt branches, the only places it is used.
		boolean encryptFlow = false;

		if (_currentMessageContext.isServerSide()) {
			switch (flow) {
			
			// server side / in request / decrypt with private key
			case MessageContext.IN_FLOW: {
				
				// The returned array holds the keystore at index 0, the keystore alias at 1 and
				// the private key alias at 2.
				Object[] aliases = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, encryptFlow);
				keystore = (KeyStore) aliases[0];
				_resolvedKeystoreAlias = (String) aliases[1];
				_resolvedPrivateKeyAlias = (String) aliases[2];
				
				// Without a keystore there is no key to decrypt with, so setup throws 88.206 and
				// isInitialized stays false, so the next call tries again.
				if (keystore == null) {
					JournalLogger.logError(206, 88);
					throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.206", null);
				}

				break;
			}

			// server side / out response or fault / encrypt with partner certificate
			case MessageContext.OUT_FLOW:
			case MessageContext.OUT_FAULT_FLOW: {
				Certificate cert = WSSecurityUtil.resolvePartnerCertificateForEncryptionOnProviderSide(_currentMessageContext, _securityContext);
				
				if(cert != null) {
					// The partner certificate is the keystore's only entry, so certificate lookups
					// against it can only find that one certificate.
					keystore = createKeystoreAndAddPartnerCertificate(cert);
				} 
				
				if (cert == null) {
					// log error message since Cert is mandatory
					JournalLogger.logError(113, 88);
					throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.113", null);
				}
				
				break;
			}
			}
		} else {
			switch (flow) {
			
			// consumer side / in response or fault / decrypt with private key
			case MessageContext.IN_FLOW:
			case MessageContext.IN_FAULT_FLOW: {
				
				Object[] aliases = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, encryptFlow);
				keystore = (KeyStore) aliases[0];
				_resolvedKeystoreAlias = (String) aliases[1];
				_resolvedPrivateKeyAlias = (String) aliases[2];
				
				if (keystore == null) {
					JournalLogger.logError(207, 88);
					throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.207", null);
				}

				break;
			}

			// consumer side / out request / encrypt with partner certificate
			case MessageContext.OUT_FLOW: {
				
				Certificate cert = WSSecurityUtil.resolvePartnerCertificateOnConsumerSide(_currentMessageContext, _securityContext);
				
				if(cert != null) {
					keystore = createKeystoreAndAddPartnerCertificate(cert);
				} 
				
				if (cert == null) {
					// log error message since Cert is mandatory
					JournalLogger.logError(120, 88);
					throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.120", null);
				}
				
				break;
			}
			}
		}
		
		// Reached only if no branch threw; a flow without a matching case keeps the current
		// keystore but is still marked initialized.
		isInitialized = true;
	}

	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		initializeCrypto();
		// Each alias lookup is passed through validateAlias, so a failed match throws 88.208
		// rather than returning null or empty.
		return validateAlias(super.getAliasForX509Cert(skiBytes));
	}

	@Override
	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
		initializeCrypto();
		return validateAlias(super.getAliasForX509Cert(cert));
	}

	@Override
	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {
		initializeCrypto();
		return validateAlias(super.getAliasForX509Cert(issuer, serialNumber));
	}

	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		initializeCrypto();
		return validateAlias(super.getAliasForX509Cert(issuer));
	}

	@Override
	public String getAliasForX509CertThumb(byte[] thumb) throws WSSecurityException {
		initializeCrypto();
		return validateAlias(super.getAliasForX509CertThumb(thumb));
	}

	@Override
	public PrivateKey getPrivateKey(String identifier, String password) throws Exception {
		initializeCrypto();

		// resolve the private key (equivalent to alias for key
		// within the specified keystore)
		int flow = _currentMessageContext.getFLOW();

		// Outbound flows skip this switch and go straight to the inherited lookup with the
		// caller's arguments.
		switch (flow) {
		// inbound message or fault
		case MessageContext.IN_FLOW:
		case MessageContext.IN_FAULT_FLOW: {
			// On inbound flows both identifier and password must equal the resolved private key
			// alias, ignoring case; with alias "k1", identifier "K1" and password "k1" pass, and
			// anything else throws 88.208.
			if (identifier != null
					&& _resolvedPrivateKeyAlias.equalsIgnoreCase(identifier)) {
				// resolve the aliases for the key and keystore
				// (password)
				if (password != null
						&& _resolvedPrivateKeyAlias.equalsIgnoreCase(password)) {
					// The real password comes from the keystore accessor for the resolved keystore
					// alias; without a keystore alias the switch breaks and the inherited lookup
					// uses the caller's arguments.
					if(_resolvedKeystoreAlias != null)
						return super.getPrivateKey(_resolvedPrivateKeyAlias, new String(
							ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
					else
						break;
				} else {
					// the key alias could not be resolved
					JournalLogger.logError(208, 88);
					throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.208", null);
				}
			} else {
				// the key alias could not be resolved
				JournalLogger.logError(208, 88);
				throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.208", null);
			}
		}
		}
		return super.getPrivateKey(identifier, password);
	}

	private String validateAlias(String alias) throws WSSecurityException {
		// Null and empty aliases are both rejected.
		if(Strings.isEmpty(alias)) {
			// the alias could not be resolved
			JournalLogger.logError(208, 88);
			throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.208", null);
		}
		
		return alias;
	}

	private KeyStore createKeystoreAndAddPartnerCertificate(Certificate cert) 
			throws LocalizedWSSecurityException {
		
		// A new empty keystore for each message, so partner certificates from different messages
		// never mix.
		KeyStore ks = WSSecurityUtil.createEmptyKeyStore();
		
		try {
			ks.setCertificateEntry(ENCRYPT, cert);
		} catch (KeyStoreException e) {
			JournalLogger.logError(9998, 88, e);
			JournalLogger.logError(112, 88);
			throw new LocalizedWSSecurityException((B2BCoreMsgBundle.class).getName(), "88.112", null, e);
		}
		
		return ks;
	}
}
