/*
 * Base for WSS4J crypto classes that ties each key or certificate lookup to the current Axis2
 * message. Each method marked @Override first calls initializeCrypto and then delegates to
 * CryptoBase. initializeCrypto captures the thread's current MessageContext and reuses the
 * SecurityContext stored on it under "$IS.SECURITY.CONTEXT", or builds and stores one from the
 * message's WSD and endpoint alias. Subclasses extend initializeCrypto to load the keystore and
 * alias fields, and set isInitialized so later calls return early.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.lang.ns.NSWSDescriptor;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CryptoBase;

public abstract class AbstractCrypto extends CryptoBase {
	public static final String SIGN             = "$is.sign";
	/**
	 * EncryptionCrypto uses this as the alias of the partner certificate in its in-memory
	 * keystore.
	 */
	public static final String ENCRYPT          = "$is.encrypt";

	/**
	 * Never set to true in this class; subclasses set it once their own setup succeeds.
	 */
	protected boolean          isInitialized    = false;
	
	/**
	 * Stays null when a lookup runs outside a message, and then _securityContext also stays null.
	 */
	protected MessageContext   _currentMessageContext = null;
	protected SecurityContext  _securityContext = null;
	
	/**
	 * Filled by subclasses; the keystore alias is later used to fetch the password for the private
	 * key alias.
	 */
	protected String _resolvedKeystoreAlias = null;
	protected String _resolvedPrivateKeyAlias = null;

    /**
     * No default alias is configured, so this returns null.
     */
    public String getDefaultX509Alias() {
        return null;
    }

    protected String getCryptoProvider() {
		return null;
	}

	protected void initializeCrypto() throws WSSecurityException {
		if(isInitialized)
			return;
        
        // Reread on every call until a subclass sets isInitialized, so the fields follow the
        // thread's current message.
        _currentMessageContext = MessageContext.getCurrentMessageContext();
        if(_currentMessageContext != null) {
            _securityContext = (SecurityContext) _currentMessageContext.getProperty("$IS.SECURITY.CONTEXT");

            // Storing the context on the message lets every crypto instance working on that
            // message share one WSD and endpoint.
            if(_securityContext == null)
                 createSecurityContext();
        }
	}

	/**
	 * Assumes _currentMessageContext is non-null; initializeCrypto only calls it after checking
	 * that.
	 */
	private void createSecurityContext() throws WSSecurityException {
		_securityContext = new SecurityContext();
		_securityContext.setWebServiceDescriptor((NSWSDescriptor) _currentMessageContext.getProperty("$IS.WSD"));
		_securityContext.setEndpoint(WSSecurityUtil.fetchEndpointAlias(_currentMessageContext));
		_currentMessageContext.setProperty("$IS.SECURITY.CONTEXT", _securityContext);
	}
	
	@Override
	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
		initializeCrypto();
		return super.getAliasesForDN(subjectDN);
	}

	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		initializeCrypto();
		return super.getAliasForX509Cert(skiBytes);
	}

	@Override
	public String getAliasForX509Cert(Certificate cert)
			throws WSSecurityException {
		initializeCrypto();
		return super.getAliasForX509Cert(cert);
	}

	@Override
	public String getAliasForX509Cert(String issuer, BigInteger serialNumber)
			throws WSSecurityException {
		initializeCrypto();
		return super.getAliasForX509Cert(issuer, serialNumber);
	}

	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		initializeCrypto();
		return super.getAliasForX509Cert(issuer);
	}

	@Override
	public String getAliasForX509CertThumb(byte[] thumb)
			throws WSSecurityException {
		initializeCrypto();
		return super.getAliasForX509CertThumb(thumb);
	}

	@Override
	public byte[] getCertificateData(boolean useSkiForData, X509Certificate[] certs) throws WSSecurityException {
		initializeCrypto();
		return super.getCertificateData(useSkiForData, certs);
	}

	@Override
	public synchronized CertificateFactory getCertificateFactory() 	throws WSSecurityException {
		initializeCrypto();
		return super.getCertificateFactory();
	}

	@Override
	public X509Certificate[] getCertificates(String alias)
			throws WSSecurityException {
		initializeCrypto();
		return super.getCertificates(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String identifier, String password) throws Exception {
		initializeCrypto();
		return super.getPrivateKey(identifier, password);
	}

	@Override
	public byte[] getSKIBytesFromCert(X509Certificate cert)
			throws WSSecurityException {
		initializeCrypto();
		return super.getSKIBytesFromCert(cert);
	}

	@Override
	public X509Certificate[] getX509Certificates(byte[] data, boolean reverse) throws WSSecurityException {
		initializeCrypto();
		return super.getX509Certificates(data, reverse);
	}

	@Override
	public X509Certificate loadCertificate(InputStream in)
			throws WSSecurityException {
		initializeCrypto();
		return super.loadCertificate(in);
	}

	@Override
    public boolean validateCertPath(X509Certificate[] certs) 
    throws WSSecurityException {
		initializeCrypto();
		return super.validateCertPath(certs);
	}
}
