/*
 * Resolves keystore aliases and certificates for WS-Security processing, using the shared message
 * context to choose where certificates come from. When the service descriptor is inbound and the
 * context's operation is VERIFY or AUTH_IN, lookups by issuer and serial, subject key identifier
 * or thumbprint go to CertificateManager; a found certificate is written into the inherited
 * keystore under one fixed alias and recorded on the context as a partner certificate. Otherwise
 * the issuer lookups scan the keystore and the other lookups use the superclass. Certificates
 * parsed from token data are rebuilt as iaik X509Certificate objects and, on inbound, recorded on
 * the context. The context's operation must be set before any lookup, since it picks both the path
 * and which partner field gets filled.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.talrero.ws.security.helpers.X509TokenHelper;
import com.wm.app.b2b.server.CertificateManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.CryptoBase;
import org.apache.xml.security.utils.RFC2253Parser;

public class ISCryptoImpl extends CryptoBase {

	private static final String KEYSTORE = "keystore";
	private static final String PARSE_ERROR = "parseError";
	ISJAXRPCMessageContext _fabricContext = null;

	public ISCryptoImpl(ISJAXRPCMessageContext fabricContext) throws CredentialException, IOException {
		_fabricContext = fabricContext;
	}

	@Override
	protected String getCryptoProvider() {
		return null;
	}

	public String getDefaultX509Alias() {
		return null;
	}

	@Override
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		// Passes a null serial and turns off serial matching for the keystore scan; on the inbound
		// VERIFY or AUTH_IN path the null serial is still handed to CertificateManager.
		return getAliasForCert(issuer, null, false);
	}

	@Override
	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {
		return getAliasForCert(issuer, serialNumber, true);
	}

	private String getAliasForCert(String issuer, BigInteger serialNumber, boolean useSerialNumber) throws WSSecurityException {
		X509TokenHelper.Operation operation = _fabricContext.getOperation();
		// The direction comes from the web service descriptor, not from the message's own inbound
		// flag.
		if (_fabricContext.getWebServiceDescriptor().isInbound() && (operation == X509TokenHelper.VERIFY || operation == X509TokenHelper.AUTH_IN)) {
			Certificate partnerCertFromHeader = null;
			try {
				partnerCertFromHeader = CertificateManager.getCertificateByIssuerSerial(issuer, serialNumber);
			} catch (CertificateException ce) {
				throw new WSSecurityException(WSSecurityException.FAILURE, KEYSTORE, new String[0], ce);
			}
			return addCertificateToKeystoreAndContext(partnerCertFromHeader, operation);
		} else {
			// Both the requested issuer and each certificate's issuer are normalized to RFC 2253
			// form, so equivalent DNs written differently still compare equal.
			String issuerRDN = RFC2253Parser.normalize(issuer);
			X509Certificate x509cert = null;
			String certRDN = null;
			Certificate cert = null;
			try {
				Enumeration e = keystore.aliases();
				while (e.hasMoreElements()) {
					String alias = (String) e.nextElement();
					Certificate[] certs = keystore.getCertificateChain(alias);
					// An entry that holds only a certificate has no chain, so fall back to
					// getCertificate; entries with neither are skipped.
					if (certs == null || certs.length == 0) {
						// no cert chain, so lets check if getCertificate gives us
						// a result.
						cert = keystore.getCertificate(alias);
						if (cert == null) {
							continue;
						}
					} else {
						// The first element of a chain is the entry's own certificate.
						cert = certs[0];
					}
					if (!(cert instanceof X509Certificate)) {
						continue;
					}
					x509cert = (X509Certificate) cert;
					// Without serial matching any serial passes; with serial 5, an entry whose
					// certificate has serial 6 is skipped even if its issuer matches. The first
					// match in alias enumeration order wins.
					if (!useSerialNumber || (useSerialNumber && x509cert.getSerialNumber().compareTo(serialNumber) == 0)) {
						certRDN = RFC2253Parser.normalize(x509cert.getIssuerDN().getName());
						if (certRDN.equals(issuerRDN)) {
							return alias;
						}
					}
				}
				// No keystore entry matched the issuer (and serial, if requested).
				return null;
			} catch (KeyStoreException e) {
				throw new WSSecurityException(WSSecurityException.FAILURE, KEYSTORE, new String[0], e);
			}
		}
	}

	/**
	 * Yields null when the header lookup found nothing; otherwise it overwrites the one fixed
	 * alias in the shared keystore, so each lookup replaces the previous partner certificate
	 * there.
	 */
	private String addCertificateToKeystoreAndContext(Certificate partnerCertFromHeader, X509TokenHelper.Operation op) throws WSSecurityException {
		try {
			// register the partner certificate from the header under a fixed alias
			if (partnerCertFromHeader == null) {
				return null;
			}
			keystore.setCertificateEntry("VERIFY_ENCRYPT_AUTHIN", partnerCertFromHeader);
			addCertificateToContext(partnerCertFromHeader, op);
			return "VERIFY_ENCRYPT_AUTHIN";
		} catch (KeyStoreException ke) {
			throw new WSSecurityException(WSSecurityException.FAILURE, KEYSTORE, new String[0], ke);
		}
	}

	private void addCertificateToContext(Certificate partnerCertFromHeader, X509TokenHelper.Operation op) {
		if (partnerCertFromHeader != null) {
			// Only VERIFY and AUTH_IN record a certificate; any other operation leaves the context
			// unchanged.
			if (op == X509TokenHelper.VERIFY) {
				_fabricContext.setPartnerCertFromSignatureToken(partnerCertFromHeader);
			} else if (op == X509TokenHelper.AUTH_IN) {
				_fabricContext.setPartnerCertFromX509AuthToken(partnerCertFromHeader);
			}
		}
	}

	@Override
	public String getAliasForX509Cert(byte[] skiBytes) throws WSSecurityException {
		X509TokenHelper.Operation operation = _fabricContext.getOperation();
		if (_fabricContext.getWebServiceDescriptor().isInbound() && (operation == X509TokenHelper.VERIFY || operation == X509TokenHelper.AUTH_IN)) {
			Certificate partnerCertFromHeader = null;
			try {
				partnerCertFromHeader = CertificateManager.getCertificateBySKI(skiBytes);
			} catch (CertificateException ce) {
				throw new WSSecurityException(WSSecurityException.FAILURE, KEYSTORE, new String[0], ce);
			}
			return addCertificateToKeystoreAndContext(partnerCertFromHeader, operation);
		} else {
			// Outside inbound VERIFY or AUTH_IN, the superclass resolves the identifier.
			return super.getAliasForX509Cert(skiBytes);
		}
	}

	@Override
	public String getAliasForX509CertThumb(byte[] thumb) throws WSSecurityException {
		X509TokenHelper.Operation operation = _fabricContext.getOperation();
		if (_fabricContext.getWebServiceDescriptor().isInbound() && (operation == X509TokenHelper.VERIFY || operation == X509TokenHelper.AUTH_IN)) {
			Certificate partnerCertFromHeader = null;
			try {
				partnerCertFromHeader = CertificateManager.getCertificateByThumbprint(thumb);
			} catch (CertificateException ce) {
				throw new WSSecurityException(WSSecurityException.FAILURE, KEYSTORE, new String[0], ce);
			}
			return addCertificateToKeystoreAndContext(partnerCertFromHeader, operation);
		} else {
			return super.getAliasForX509CertThumb(thumb);
		}
	}

	@Override
	public X509Certificate[] getX509Certificates(byte[] data, boolean reverse) throws WSSecurityException {
		X509Certificate[] partnerCertChainFromHeader = super.getX509Certificates(data, reverse);
		if (partnerCertChainFromHeader != null && partnerCertChainFromHeader.length > 0) {
			int writeIndex = 0;
			// Each entry is replaced in place by an iaik copy built from its encoded bytes, so the
			// returned array is the one the superclass produced; any failed conversion aborts with
			// a parse error.
			for (X509Certificate certificate : partnerCertChainFromHeader) {
				try {
					partnerCertChainFromHeader[writeIndex++] = new iaik.x509.X509Certificate(certificate.getEncoded());
				} catch (Exception e) {
					throw new WSSecurityException(7, PARSE_ERROR, new String[0], e);
				}
			}
			if (_fabricContext.getWebServiceDescriptor().isInbound()) {
				// Element 0 of the chain is taken as the partner certificate; it is recorded only
				// for VERIFY or AUTH_IN operations.
				addCertificateToContext(partnerCertChainFromHeader[0], _fabricContext.getOperation());
			}
		}
		return partnerCertChainFromHeader;
	}

	@Override
	public X509Certificate loadCertificate(InputStream in) throws WSSecurityException {
		X509Certificate cert = super.loadCertificate(in);
		if (cert != null) {
			try {
				// Re-parsed from the encoded form; a failure here or while updating the context is
				// reported as a parse error.
				cert = new iaik.x509.X509Certificate(cert.getEncoded());
				if (_fabricContext.getWebServiceDescriptor().isInbound()) {
					addCertificateToContext(cert, _fabricContext.getOperation());
				}
			} catch (Exception e) {
				throw new WSSecurityException(7, PARSE_ERROR, new String[0], e);
			}
		}
		return cert;
	}
}
