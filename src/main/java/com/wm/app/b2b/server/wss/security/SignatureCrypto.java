/*
 * Supplies WSS4J with keys and certificates for signing and verification, taking them from a
 * source chosen by the side and flow of the current message. A lazy initializeCrypto runs at the
 * start of each public lookup and sets the inherited keystore once. On a provider's inbound
 * message it keeps the resolved private-key store in a separate PrivateKeyCrypto and starts an
 * empty store that fills with certificates found through CertificateManager. On outbound messages
 * it loads the resolved store and maps the fixed alias "$is.sign" to the real key, and on a
 * consumer's inbound message it holds only the partner certificate.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.CertificateManager;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CryptoBase;

public class SignatureCrypto extends AbstractCrypto {
	
	/**
	 * Set only on a provider's inbound message, and only when a keystore was resolved; while null,
	 * the key lookups skip it.
	 */
	private PrivateKeyCrypto _privateKeyCrypto = null;
	
	public SignatureCrypto(Properties props, ClassLoader loader){
		// no properties are examined
	}
	
	@Override
	protected void initializeCrypto() throws WSSecurityException {
		// isInitialized is set only after every step succeeds, so a thrown error leaves the next
		// call to retry resolution.
		if(isInitialized){
			return;
		}
		
		super.initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		
		if(_currentMessageContext.isServerSide()){
			
			switch(flow) {
				case MessageContext.IN_FLOW:
					// Result indices are 0 for the keystore, 1 for its alias and 2 for the
					// private-key alias.
					Object[] resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, false);
					KeyStore resolvedKeystore = (KeyStore)resolvedKeystoreInfo[0];
					// do not error if there's no private key.  keep no matter what
					if(resolvedKeystore != null) { 
						_privateKeyCrypto = new PrivateKeyCrypto(resolvedKeystore, (String)resolvedKeystoreInfo[1], (String)resolvedKeystoreInfo[2]);
					}
					
					// The inherited keystore starts empty, so base-class lookups find only
					// certificates added by addCertificateToKeystore and never entries of the
					// private-key store.
					keystore = WSSecurityUtil.createEmptyKeyStore();
					break;
					
				case MessageContext.OUT_FLOW:
				case MessageContext.OUT_FAULT_FLOW:
					// need private key to sign.  error if key absent
					resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, true);
					keystore = (KeyStore)resolvedKeystoreInfo[0];
					_resolvedKeystoreAlias = (String)resolvedKeystoreInfo[1];
					_resolvedPrivateKeyAlias = (String)resolvedKeystoreInfo[2];
					
					if(keystore == null) {
				    	JournalLogger.logError(203, 88);
				        throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.203", null);
					}
					
					break;
			}
			
		} else {
			
			switch(flow) {
				case MessageContext.IN_FLOW:
				case MessageContext.IN_FAULT_FLOW:
					// put the partner certificate in the keystore for WSS4J
					keystore = WSSecurityUtil.createEmptyKeyStore();
					Certificate partnerCert = WSSecurityUtil.resolvePartnerCertificateOnConsumerSide(_currentMessageContext, _securityContext);
					if(partnerCert != null) {
						try {
							// Stored under "$is.sign", the first alias addCertificateToKeystore
							// would also try, so base-class lookups resolve the partner
							// certificate to that alias.
							keystore.setCertificateEntry("$is.sign", partnerCert);
					    } catch (KeyStoreException ke) {
					    	JournalLogger.logError(9998, 88, ke);
					    	JournalLogger.logError(112, 88);
					    	throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.112", null, ke);
						}
					}
					break;
					
				case MessageContext.OUT_FLOW:
					// need private key to sign.  error if key absent
					Object[] resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, true);
					keystore = (KeyStore)resolvedKeystoreInfo[0];
					_resolvedKeystoreAlias = (String)resolvedKeystoreInfo[1];
					_resolvedPrivateKeyAlias = (String)resolvedKeystoreInfo[2];
					
					if(keystore == null) {
				    	JournalLogger.logError(202, 88);
				        throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.202", null);		    	
					}
					break;
			}
			
		}
		
		// Flows matched by neither switch, such as a consumer OUT_FAULT_FLOW, still mark the
		// object initialized and leave keystore and aliases as they were.
		isInitialized = true;
	}
	
	@Override
	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {
		this.initializeCrypto();
		
		// On a provider's inbound message the private-key store is tried first, and any alias it
		// finds must be the resolved private-key alias. Otherwise the given certificate itself is
		// stored under a fresh "$is.sign" alias.
		if(_currentMessageContext.isServerSide() && _currentMessageContext.getFLOW() == MessageContext.IN_FLOW){

		    // check if key is provided in private key store
		    String alias = null;
		    if(_privateKeyCrypto != null) {
		    	alias = _privateKeyCrypto.getAliasForX509Cert(cert);
		    	validateAliasForSymmetricBindingKey(alias);
		    }

		    // if alias not found, will default to partner cert
		    if(alias == null) {
		    	alias = addCertificateToKeystore(cert);
		    }
		    
		    return validateAlias(alias);
		}
		
		// default behavior otherwise
		return validateAlias(super.getAliasForX509Cert(cert));
	}
	
	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		// Delegates with a null serial number, so a provider's inbound fallback asks
		// CertificateManager by issuer with a null serial.
		return this.getAliasForX509Cert(issuer, null);
	}
	
	@Override
	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {
		this.initializeCrypto();
		
		if(_currentMessageContext.isServerSide() && _currentMessageContext.getFLOW() == MessageContext.IN_FLOW){
			
		    String alias = null;
			if(_privateKeyCrypto != null) {
				// A null serialNumber selects the issuer-only lookups of both PrivateKeyCrypto and
				// the base class.
				if(serialNumber == null) {
					alias = _privateKeyCrypto.getAliasForX509Cert(issuer);
				} else {
					alias = _privateKeyCrypto.getAliasForX509Cert(issuer, serialNumber);
				}
				validateAliasForSymmetricBindingKey(alias);
			}
		    
		    // if alias not found, will default to local cert
		    if(alias == null) {
		    	try {
			    	alias = addCertificateToKeystore(CertificateManager.getCertificateByIssuerSerial(issuer, serialNumber));
			    } catch (CertificateException ce) {
			    	// A CertificateException is logged and rethrown as 88.210, the same code the
			    	// SKI and thumbprint fallbacks use.
			    	JournalLogger.logError(9998, 88, ce);
			    	JournalLogger.logError(210, 88);
			    	throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.210", null, ce);		    	
			    }
		    }
		    
		    return validateAlias(alias);
			
		}
		
		// default behavior otherwise
		if(serialNumber == null) {
			return validateAlias(super.getAliasForX509Cert(issuer));
		} else {
			return validateAlias(super.getAliasForX509Cert(issuer, serialNumber));	
		}
	}
	
	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		this.initializeCrypto();
		
		if(_currentMessageContext.isServerSide() && _currentMessageContext.getFLOW() == MessageContext.IN_FLOW){
			
			 String alias = null;
			 if(_privateKeyCrypto != null) {
				 alias = _privateKeyCrypto.getAliasForX509Cert(skiBytes);
				 validateAliasForSymmetricBindingKey(alias);
			 }
				
	        // if alias not found, will default to local cert
	        if(alias == null) {
			    try {
			    	alias = addCertificateToKeystore(CertificateManager.getCertificateBySKI(skiBytes));
			    } catch (CertificateException ce) {
			    	JournalLogger.logError(9998, 88, ce);
			    	JournalLogger.logError(210, 88);
			    	throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.210", null, ce);		    	
			    }
	        }
			        
		    return validateAlias(alias);
		}
		
		// default behavior otherwise
		return validateAlias(super.getAliasForX509Cert(skiBytes));
	}

	@Override
	public String getAliasForX509CertThumb(byte[] thumb) throws WSSecurityException {
		this.initializeCrypto();
		
		if(_currentMessageContext.isServerSide() && _currentMessageContext.getFLOW() == MessageContext.IN_FLOW){
			
			 String alias = null;
			 if(_privateKeyCrypto != null) {
				 alias = _privateKeyCrypto.getAliasForX509CertThumb(thumb);
				 validateAliasForSymmetricBindingKey(alias);
			 }
				
	        // if alias not found, will default to local cert
	        if(alias == null) {
			    try {
			    	alias = addCertificateToKeystore(CertificateManager.getCertificateByThumbprint(thumb));
			    } catch (CertificateException ce) {
			    	JournalLogger.logError(9998, 88, ce);
			    	JournalLogger.logError(210, 88);
			    	throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.210", null, ce);		    	
			    }
	        }
			        
		    return validateAlias(alias);
		}
		
		// default behavior otherwise
		return validateAlias(super.getAliasForX509CertThumb(thumb));
	}
	
	@Override
	public PrivateKey getPrivateKey(String alias, String password) throws Exception {
		this.initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		
		switch(flow) {
			case MessageContext.IN_FLOW:
				if(_currentMessageContext.isServerSide()) {
					// Returns the inbound decryption key only when both alias and password equal
					// the resolved private-key alias, ignoring case. PasswordCallbackHandler hands
					// DECRYPT callbacks their identifier as the password, which is what makes the
					// two match.
					if(_privateKeyCrypto != null && alias != null && _privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(alias) && _privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(password)) {
						return _privateKeyCrypto.getPrivateKey();
					}
				}
				break;
				
			case MessageContext.OUT_FLOW:
			case MessageContext.OUT_FAULT_FLOW:
				// Outbound, the pair ("$is.sign", "$is.sign") is translated to
				// _resolvedPrivateKeyAlias and its stored alias password. The pair matches because
				// PasswordCallbackHandler echoes the SIGNATURE identifier as the password. There
				// is no side test, so this applies on both provider and consumer.
				if(alias != null && "$is.sign".equals(alias) && "$is.sign".equals(password) && _resolvedKeystoreAlias != null) {
					return super.getPrivateKey(_resolvedPrivateKeyAlias, new String(ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
				}
				break;
		}
		
		// default behavior otherwise
		return super.getPrivateKey(alias, password);
	}

	@Override
	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
		this.initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		
		// Provider inbound, the chain comes from the private-key store when the alias is the
		// resolved key alias. Outbound, "$is.sign" maps to _resolvedPrivateKeyAlias in the
		// resolved keystore, so the chain matches the key getPrivateKey returns.
		switch(flow) {
			case MessageContext.IN_FLOW:
				if(_currentMessageContext.isServerSide()) {
					if(_privateKeyCrypto != null && alias != null && _privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(alias)) {
						return _privateKeyCrypto.getCertificates(alias);
					}
				}
				break;
				
			case MessageContext.OUT_FLOW:
			case MessageContext.OUT_FAULT_FLOW:
				if(alias != null && "$is.sign".equals(alias)) {
					return super.getCertificates(_resolvedPrivateKeyAlias);
				}
				break;
		}
		
		return super.getCertificates(alias);
	}
	
	/*-----------------------------------------------------------------------------------------------
	 *   private methods
	 */
    
	private String addCertificateToKeystore(Certificate partnerCertFromHeader) throws WSSecurityException {
	    try {
		    // A null certificate returns null without touching the keystore.
		    if(partnerCertFromHeader == null) {
		   		return null;
		   	}
		   	
		   	// Takes the first free alias in the sequence "$is.sign", "$is.sign.1", "$is.sign.2":
		   	// with the first two taken, the loop ends on "$is.sign.2". A certificate already
		   	// stored is added again under a new alias.
		   	String alias = "$is.sign";
		   	int i = 1;
		   	while(keystore.containsAlias(alias)) {
		    	alias = "$is.sign." + String.valueOf(i);
		    	i++;
		    }

		    keystore.setCertificateEntry(alias, partnerCertFromHeader);
		    return alias;
	    } catch (KeyStoreException ke) {
	    	JournalLogger.logError(9998, 88, ke);
	    	JournalLogger.logError(112, 88);
	    	throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.112", null, ke);
		}
	}
	
	private String validateAlias(String alias) throws WSSecurityException {
		// Every public alias lookup ends here, so a lookup that yields an empty alias is logged
		// and thrown as 88.209 rather than returned to WSS4J.
		if(Strings.isEmpty(alias)) {
	    	JournalLogger.logError(209, 88);
	        throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.209", null);
		}
		return alias;
	}
	
	private void validateAliasForSymmetricBindingKey(String alias) throws WSSecurityException {
		// A null alias means the private-key store had no match, and it passes so the caller can
		// fall back. Any alias other than the resolved private-key alias, compared ignoring case,
		// is rejected with 88.201 so no other key in that store is used.
		if(alias != null && !_privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(alias)) {
			JournalLogger.logError(201, 88);
	        throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.201", null);
		}
	}
	 
	/**
	 * Inner class over the resolved private-key keystore. Its alias fields are separate from the
	 * same-named fields the outer class uses, and the outer methods read them directly.
	 */
	private final class PrivateKeyCrypto extends CryptoBase {
		
		private String _resolvedKeystoreAlias = null;
		private String _resolvedPrivateKeyAlias = null;
		
		PrivateKeyCrypto(KeyStore keystore, String resolvedKeystoreAlias, String resolvedPrivateKeyAlias) {
			this.keystore = keystore;
			this._resolvedKeystoreAlias  = resolvedKeystoreAlias;
			this._resolvedPrivateKeyAlias = resolvedPrivateKeyAlias;
		}

		@Override
		protected String getCryptoProvider() {
			// no specific provider
			return null;
		}

		@Override
		public String getDefaultX509Alias() {
			// no default alias
			return null;
		}
		
	    /**
	     * Fetches the key under the resolved private-key alias, unlocking it with the password
	     * ISKeyStoreAccessorUtil holds for that keystore and alias pair.
	     */
	    public PrivateKey getPrivateKey() throws Exception {
	        return super.getPrivateKey(_resolvedPrivateKeyAlias,
	                                    new String(ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
	    }
	}
}
