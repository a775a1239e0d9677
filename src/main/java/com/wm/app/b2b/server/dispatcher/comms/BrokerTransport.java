package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.util.Base64;

import java.util.Locale;

/**
 * A broker client made from the broker settings: host, name, client group, application name and
 * authentication (basic, or SSL with the client certificate and trust store). Subclasses may set
 * up the connection descriptor themselves in createBrokerClient.
 */
public class BrokerTransport extends BrokerBaseTransport {

	protected IData _connectionProperties;
	protected int _type;
	protected String brokerHost;
	protected String brokerName;
	protected String clientGroup;
	protected String appName;
	protected boolean sslAuth;
	protected boolean basicAuth;
	protected String certfile;
	protected String certfileType;
	protected String truststore;
	protected String truststoreType;
	protected String passwd;
	protected String dname;
	protected boolean isEncrypted;
	protected String brokerUser;
	protected String brokerPassword;
	protected BrokerConnectionDescriptor _brokerConnectionDescriptor;
	protected Locale _brokerCollationLocale = new Locale("", "");
	protected BrokerTransportObserver _brokerTransportObserver;
	protected int _primeCount;

	protected BrokerTransport() {
	}

	/**
	 * Connects the client named by the "clientID" property, with the factory's broker settings
	 * (a "clientGroup" property overrides the group) and basic or SSL authentication when set.
	 */
	protected void createBrokerClient(BrokerTransportFactory btf, IData props, int type) throws TransportException {
		this.btf = btf;
		_connectionProperties = props;
		_type = type;
		IDataCursor cr = props.getCursor();
		clientId = IDataUtil.getString(cr, "clientID");
		String group = IDataUtil.getString(cr, "clientGroup");
		cr.destroy();
		brokerHost = btf.getBrokerHost();
		brokerName = btf.getBrokerName();
		clientGroup = group != null ? group : btf.getClientGroup();
		appName = btf.getAppName();
		basicAuth = "basic".equals(btf.getClientAuth());
		sslAuth = "ssl".equals(btf.getClientAuth());
		certfile = btf.getCertfile();
		certfileType = btf.getCertfileType();
		truststore = btf.getTruststore();
		truststoreType = btf.getTruststoreType();
		isEncrypted = btf.isEncrypted();
		TruststoreType trustType = TruststoreType.JKS;
		KeystoreType keyType = KeystoreType.PKCS12;
		// an unknown type keeps its default
		try {
			trustType = truststoreType == null ? trustType : TruststoreType.valueOf(truststoreType);
		} catch (IllegalArgumentException e) {
		}
		try {
			keyType = certfileType == null ? keyType : KeystoreType.valueOf(certfileType);
		} catch (IllegalArgumentException e) {
		}
		try {
			_brokerConnectionDescriptor = new BrokerConnectionDescriptor();
			_brokerConnectionDescriptor.setAutomaticReconnect(true);
			if (basicAuth) {
				brokerUser = btf.getBrokerUser();
				brokerPassword = btf.getBrokerPassword();
				_brokerConnectionDescriptor.setAuthInfo(brokerUser, brokerPassword);
				if (isEncrypted && truststore != null) {
					_brokerConnectionDescriptor.setSSLCertificate(null, truststore, null, trustType, null);
					_brokerConnectionDescriptor.setSSLEncrypted(true);
				}
			} else if (sslAuth) {
				if (certfile == null) {
					throw new TransportException(DispatchExceptionBundle.class,
						DispatchExceptionBundle.CERTFILE_REQUIRED_FOR_SSL, "", "");
				}
				// the key store password is base64 coded
				passwd = btf.getPassword() == null ? null : new String(Base64.decode(btf.getPassword().getBytes()));
				_brokerConnectionDescriptor.setSSLCertificate(certfile, truststore, keyType, trustType, passwd);
				_brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
			}
			_brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
			_brokerCollationLocale = _brokerClient.getServerFilterCollationLocale();
		} catch (BrokerException be) {
			throw toTransportException(be);
		}
		registerTransportObserver();
	}

	protected BrokerClient createInstance(String brokerHost, String brokerName, String clientId, String clientGroup,
	                                      String appName, BrokerConnectionDescriptor bconnDescriptor)
		throws BrokerException {
		return BrokerClient.newOrReconnect(brokerHost, brokerName, clientId, clientGroup, appName, bconnDescriptor);
	}

	/** Registers this transport to be told when the broker connection comes back. */
	protected void registerTransportObserver() {
	}

	/** SSL client certificates are used with the broker's SSL settings. */
	protected boolean isOpenSSLEnabled() {
		return true;
	}

	/** The broker must be able to take the client's settings; the in-process one always is. */
	protected void checkISBrokerVersion(BrokerClient client) {
	}

	public Locale getBrokerCollationLocale() {
		return _brokerCollationLocale;
	}

	/** How many events the next read may take; set from the trigger's free store capacity. */
	public void prime(int count) {
		_primeCount = count;
	}

	/** The "command" header all the messages share, or null when they differ. */
	public static String getMessageCommand(Object[] msgs) {
		return commonHeader(msgs, "command");
	}

	/** The "destId" header all the messages share, or null when they differ. */
	public static String getDestId(Object[] msgs) {
		return commonHeader(msgs, "destId");
	}

	private static String commonHeader(Object[] msgs, String name) {
		String value = null;
		for (int i = 0; msgs != null && i < msgs.length; i++) {
			Header h = ((DispatcherMessage) msgs[i]).getHeader(name);
			String v = h == null ? null : h.getValue();
			if (v == null || (value != null && !value.equals(v))) {
				return null;
			}
			value = v;
		}
		return value;
	}
}
