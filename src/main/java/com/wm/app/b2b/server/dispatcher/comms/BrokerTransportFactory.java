/*
 * Keeps a table of broker transports keyed by client id and builds them on demand from settings
 * read fresh from the dispatcher configuration. init must come before start. init makes the broker
 * sensor; start then builds the default and admin transports and starts the sensor, but only when
 * a broker is configured. Trigger transports enter through createTransport and leave through
 * removeTransport. shutdown stops the sensor, disconnects every kept transport and clears both the
 * table and the cached fields, so later calls build them again.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The broker's transports: the default client (publishing, replies), the admin client (watched by
 * the broker sensor) and one client per trigger, named from the client prefix and the trigger's
 * name. Its settings are the broker settings of the dispatcher configuration; without a broker host
 * no transport is made.
 */
public class BrokerTransportFactory implements TransportFactory {

	/** How many clients may share one connection; 0 for none. */
	public static int CONNECTION_SHARE_LIMIT =
		Config.getIntProperty(5, "watt.server.brokerTransport.connectionShareLimit");

	public static final String DEFAULT_CLIENT = "_DefaultClient";
	public static final String ADMIN_CLIENT = "_AdminClient";

	/**
	 * Holds every transport made here, including the default and admin ones, keyed by client id.
	 * Hashtable makes each get and put synchronized on its own, so getTransport can read it
	 * without the factory lock.
	 */
	private final Hashtable _transports = new Hashtable();
	/**
	 * Stays null until init. The observer methods, isConnected and shutdown check for null, so
	 * they do nothing before init; start relies on init having run.
	 */
	private BrokerSensor _brokerSensor;
	/**
	 * Cached together with _adminTransport so that each is built once. A failed build leaves the
	 * field null, and the next call tries again.
	 */
	private ControlledBrokerTransport _defaultTransport;
	private ControlledBrokerTransport _adminTransport;

	public BrokerTransportFactory() {
	}

	public void init() throws CommException {
		_brokerSensor = new BrokerSensor(ServerController.getInstance());
	}

	public void start() throws CommException {
		if (Configurator.isBrokerConfigured()) {
			getDefaultTransport();
			getAdminTransport();
			_brokerSensor.start();
		}
	}

	/**
	 * A failed disconnect is logged and the loop goes on, so every remaining transport is still
	 * disconnected. Clearing the cached fields lets getDefaultTransport and getAdminTransport
	 * build new transports after a restart.
	 */
	public synchronized void shutdown() throws CommException {
		if (_brokerSensor != null) {
			_brokerSensor.stop();
		}
		Enumeration e = _transports.elements();
		while (e.hasMoreElements()) {
			try {
				((BaseTransport) e.nextElement()).disconnect();
			} catch (TransportException te) {
				JournalLogger.logError(33, 98, te);
			}
		}
		_transports.clear();
		_defaultTransport = null;
		_adminTransport = null;
	}

	private IData setting() {
		return Configurator.getBrokerSettings();
	}

	/**
	 * Reads the settings again on each call and destroys the cursor after the read. Missing
	 * settings, a missing key and an empty value all give null, so the defaults below apply to
	 * empty strings too; for example, a clientPrefix of "" makes getClientPrefix return "IS".
	 */
	private String get(String key) {
		IData s = setting();
		if (s == null) {
			return null;
		}
		IDataCursor c = s.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v == null || v.length() == 0 ? null : v;
	}

	public String getBrokerHost() {
		return get("brokerHost");
	}

	public String getBrokerName() {
		return get("brokerName");
	}

	public String getClientGroup() {
		String g = get("clientGroup");
		return g == null ? "IntegrationServer" : g;
	}

	public String getClientPrefix() {
		String p = get("clientPrefix");
		return p == null ? "IS" : p;
	}

	public String getAppName() {
		String a = get("appName");
		return a == null ? "IntegrationServer" : a;
	}

	/** "none", "basic" or "ssl". */
	public String getClientAuth() {
		String a = get("clientAuth");
		return a == null ? "none" : a;
	}

	public String getBrokerUser() {
		String u = get("brokerUser");
		// Defaults to an empty string rather than null, unlike the other credential getters.
		return u == null ? "" : u;
	}

	public String getBrokerPassword() {
		return get("brokerPassword");
	}

	/** The key store password, base64 coded. */
	public String getPassword() {
		return get("password");
	}

	public String getCertfile() {
		return get("certfile");
	}

	public String getCertfileType() {
		return get("certfileType");
	}

	public String getTruststore() {
		return get("truststore");
	}

	public String getTruststoreType() {
		return get("truststoreType");
	}

	public String getDname() {
		return get("dname");
	}

	public boolean isEncrypted() {
		// Only "true", in any letter case, gives true; a missing key, an empty value or any other
		// text gives false.
		return "true".equalsIgnoreCase(get("encrypted"));
	}

	public BrokerSensor getBrokerSensor() {
		return _brokerSensor;
	}

	public boolean isConnected() {
		return _brokerSensor != null && _brokerSensor.isConnected();
	}

	/** Whether documents are published through more than one client. */
	public boolean isProducerMultiTransport() {
		// Reads the property on each call with a default of 1, so this is true only for a value of
		// 2 or more.
		return Config.getIntProperty(1, "watt.server.broker.producer.multiclient") > 1;
	}

	/** The broker client id of a trigger. */
	public String resolveTriggerName(NSName triggerName) {
		// Example: with prefix "IS" and trigger "a.b:trig1" the result is "IS_a_b_trig1". Each
		// character that is not a letter or digit becomes '_', so "a.b" and "a:b" give the same
		// id.
		String n = triggerName.getFullName();
		StringBuffer sb = new StringBuffer(getClientPrefix()).append('_');
		for (int i = 0; i < n.length(); i++) {
			char ch = n.charAt(i);
			sb.append(Character.isLetterOrDigit(ch) ? ch : '_');
		}
		return sb.toString();
	}

	public void registerObserver(BrokerTransportObserver observer) {
		if (_brokerSensor != null) {
			_brokerSensor.registerObserver(observer);
		}
	}

	public void unRegisterObserver(BrokerTransportObserver observer) {
		if (_brokerSensor != null) {
			_brokerSensor.unRegisterObserver(observer);
		}
	}

	public BaseTransport getTransport(String key) {
		// A null key returns null rather than reaching Hashtable.get, which throws
		// NullPointerException on null.
		return key == null ? null : (BaseTransport) _transports.get(key);
	}

	/**
	 * The IData holds only the clientID key and is passed to the transport constructors.
	 */
	private IData props(String clientId) {
		IData p = IDataFactory.create();
		IDataCursor c = p.getCursor();
		IDataUtil.put(c, "clientID", clientId);
		c.destroy();
		return p;
	}

	/** Makes (or returns) the transport of a trigger's client; null without a broker. */
	public synchronized ControlledBrokerTransport createTransport(String clientId) throws TransportException {
		// Returns null when no broker is configured, so callers must check the result.
		if (!Configurator.isBrokerConfigured()) {
			return null;
		}
		// The lookup and the put happen under the same lock, so two callers asking for one id
		// share a single transport.
		ControlledBrokerTransport t = (ControlledBrokerTransport) _transports.get(clientId);
		if (t == null) {
			// Unlike the default and admin transports, this one does not go through changeState
			// here.
			t = new PriorityBrokerTransport(this, props(clientId), clientId);
			_transports.put(clientId, t);
		}
		return t;
	}

	/** Forgets a trigger's transport, destroying its client when asked. */
	public synchronized void removeTransport(String clientId, boolean destroy) throws TransportException {
		// The entry is removed before destroy or disconnect, so the id is already gone if either
		// call throws; that exception reaches the caller. An unknown id does nothing.
		BaseTransport t = (BaseTransport) _transports.remove(clientId);
		if (t != null) {
			if (destroy) {
				t.destroy();
			} else {
				t.disconnect();
			}
		}
	}

	public synchronized BrokerTransport getDefaultTransport() {
		// The id is the prefix plus "_DefaultClient", for example "IS_DefaultClient". The
		// transport enters the table only after changeState succeeds. A TransportException is
		// logged and the method returns null.
		if (_defaultTransport == null && Configurator.isBrokerConfigured()) {
			String id = getClientPrefix() + DEFAULT_CLIENT;
			try {
				_defaultTransport = new PriorityBrokerTransport(this, props(id), id);
				_defaultTransport.changeState();
				_transports.put(id, _defaultTransport);
			} catch (TransportException te) {
				JournalLogger.logError(47, 98, id);
			}
		}
		return _defaultTransport;
	}

	public synchronized BrokerTransport getAdminTransport() {
		if (_adminTransport == null && Configurator.isBrokerConfigured()) {
			String id = getClientPrefix() + ADMIN_CLIENT;
			try {
				// Follows the same pattern as the default transport but builds a
				// BrokerAdminTransport, for example under the id "IS_AdminClient".
				_adminTransport = new BrokerAdminTransport(this, props(id), id);
				_adminTransport.changeState();
				_transports.put(id, _adminTransport);
			} catch (TransportException te) {
				JournalLogger.logError(47, 98, id);
			}
		}
		return _adminTransport;
	}
}
