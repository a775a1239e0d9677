/*
 * Mutable holder for the state one WS-Security call carries between components: the descriptor and
 * endpoint, caller-supplied credentials in PassedinInfo, and the signing certificate, its chain
 * and a resolved truststore alias. Every field starts null, and each setter stores the reference
 * it is given, so an array passed in or returned is shared with the caller rather than copied.
 * PasswordCallbackHandler reads an instance from the message context property
 * "$IS.SECURITY.CONTEXT" to find consumer username credentials.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Holds contextual information used during WS-Security processing of
 * a service call.
 * 
 * This information includes the web service descriptor, the endpoint,
 * the passed-in credentials and the signing certificate and its chain.
 */
public class SecurityContext {
	
	private NSWSDescriptor   _webServiceDescriptor = null;
	private WSEndpoint       _endpoint = null;
	private PassedinInfo     _passedinInfo = null;
	private String           _resolvedTruststoreAlias = null;
	private X509Certificate  _signingCertificate = null;
	/**
	 * Kept apart from _signingCertificate; the setters do not check that this chain starts with
	 * that certificate.
	 */
	private X509Certificate[] _signingCertificateChain = null;
	
	public NSWSDescriptor getWebServiceDescriptor() {
		return _webServiceDescriptor;
	}
	public void setWebServiceDescriptor(NSWSDescriptor wsd) {
		_webServiceDescriptor = wsd;
	}
	public WSEndpoint getEndpoint() {
		return _endpoint;
	}
	public void setEndpoint(WSEndpoint endpoint) {
		_endpoint = endpoint;
	}
	public PassedinInfo getPassedinInfo() {
		return _passedinInfo;
	}
	public void setPassedinInfo(PassedinInfo passedinInfo) {
		_passedinInfo = passedinInfo;
	}
	public X509Certificate[] getSigningCertificateChain() {
		return _signingCertificateChain;
	}
	public void setSigningCertificateChain(X509Certificate[] signingCertificateChain) {
		_signingCertificateChain = signingCertificateChain;
	}
	public X509Certificate getSigningCertificate() {
		return _signingCertificate;
	}
	public void setSigningCertificate(X509Certificate signingCertificate) {
		_signingCertificate = signingCertificate;
	}
	public String getResolvedTruststoreAlias() {
		return _resolvedTruststoreAlias;
	}
	public void setResolvedTruststoreAlias(String resolvedTruststoreAlias) {
		_resolvedTruststoreAlias = resolvedTruststoreAlias;
	}
	
	/**
	 * Static, so an instance exists on its own until attached with setPassedinInfo. The private
	 * key, its chain and the aliases are stored side by side with no check that they belong
	 * together.
	 */
	public static class PassedinInfo {
		private String 				_user = null;
		private String 				_password = null;
		private PrivateKey 			_privateKey = null;
		private Certificate[]		_certChain = null;
		private String 				_keyStoreAlias = null;
		private String 				_privateKeyAlias = null;
		private Certificate  		_partnerCert = null;
		
		public String getUser() {
			return _user;
		}
		public void setUser(String user) {
			_user = user;
		}
		public String getPassword() {
			return _password;
		}
		public void setPassword(String password) {
			_password = password;
		}
		public PrivateKey getPrivateKey() {
			return _privateKey;
		}
		public void setPrivateKey(PrivateKey privateKey) {
			_privateKey = privateKey;
		}
		public Certificate[] getCertChain() {
			return _certChain;
		}
		public void setCertChain(Certificate[] certChain) {
			_certChain = certChain;
		}
		public String getKeyStoreAlias() {
			return _keyStoreAlias;
		}
		public void setKeyStoreAlias(String keyStoreAlias) {
			_keyStoreAlias = keyStoreAlias;
		}
		public String getPrivateKeyAlias() {
			return _privateKeyAlias;
		}
		public void setPrivateKeyAlias(String privateKeyAlias) {
			_privateKeyAlias = privateKeyAlias;
		}
		public Certificate getPartnerCert() {
			return _partnerCert;
		}
		public void setPartnerCert(Certificate partnerCert) {
			_partnerCert = partnerCert;
		}
	}
}
