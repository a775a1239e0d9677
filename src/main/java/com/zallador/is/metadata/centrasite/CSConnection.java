/*
 * Holds a registry and one user's credentials, and hands out three kinds of access to that
 * registry. Bean registries come from the shared RegistryManager singleton, and each request first
 * re-registers a fixed list of nine bean classes. JAXR connections are built through
 * ConnectionFactory; the default one is cached and recreated once it is closed. Publisher objects
 * are configured from a parameter map and connected on creation. checkConnection and isStoreSetUp
 * open short-lived connections or publishers and close them before returning.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.assets.ns.ConnectionAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RoutingRuleAsset;
import com.zallador.is.metadata.assets.ns.ServiceInterface;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TypeDefAsset;
import com.zallador.is.metadata.assets.tn.TNDocTypeAsset;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.util.APLog;
import com.zallador.lang.StringExt;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;
import com.zallador.metadata.RegistryManager;
import com.zallador.metadata.publisher.centrasite.CentrasitePublisher;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;

public class CSConnection {
	private static final String JAVAX_XML_REGISTRY_QUERY_MANAGER_URL = "javax.xml.registry.queryManagerURL";
	private static final String COM_CENTRASITE_JAXR_CONNECTION_FACTORY_IMPL = "com.centrasite.jaxr.ConnectionFactoryImpl";
	private static final String JAVAX_XML_REGISTRY_CONNECTION_FACTORY_CLASS = "javax.xml.registry.ConnectionFactoryClass";
	private static final String BROWSER_BEHAVIOR_PROPERTY = "com.centrasite.jaxr.BrowserBehavior";

	/**
	 * Created lazily by getJAXRConnection and reused until it reports closed.
	 */
	private Connection _jaxrConnection;

	private final CSRegistry _registry;
	private final String _userName;
	private final String _password;

	public CSConnection(CSRegistry registry, String userName, String password) {
		_registry = registry;
		_userName = userName;
		_password = password;
	}

	public CSRegistry getRegistry() {
		return _registry;
	}

	public BeanExtraction getBeanExtraction(boolean isForReuse) throws RegistryException {
		RegistryManager beanRegistryMgr = RegistryManager.getInstance();
		// Bean types are registered before getRegistry is called, so the returned registry is set
		// up for every asset bean class listed below.
		registerBeanTypes(beanRegistryMgr);
		Registry beanRegistry = beanRegistryMgr.getRegistry(_registry.getURL(), _userName, _password);
		return new CSBeanExtraction(beanRegistry, isForReuse);
	}
	
	public void releaseConnection() throws RegistryException {
		RegistryManager beanRegistryMgr = RegistryManager.getInstance();
		// The registry is released by URL and user name only; the password is not needed.
		beanRegistryMgr.releaseRegistry(_registry.getURL(), _userName);
	}
	
	public Registry getBeanRegistry() throws RegistryException {
		RegistryManager beanRegistryMgr = RegistryManager.getInstance();
		registerBeanTypes(beanRegistryMgr);
		return beanRegistryMgr.getRegistry(_registry.getURL(), _userName, _password);
	}

	/**
	 * Builds the same nine-class list on every call and hands the whole list to the manager.
	 */
	private static void registerBeanTypes(RegistryManager beanRegistryMgr) throws RegistryException {
		List<Class<? extends RegistryBean>> beanTypes = new ArrayList<Class<? extends RegistryBean>>();
		beanTypes.add(TypeDefAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(NSServiceAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(ServiceInterface.REGISTRY_BEAN_CLASS);
		beanTypes.add(PackageAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(ConnectionAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(RoutingRuleAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(SpecServiceAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(ServerAsset.REGISTRY_BEAN_CLASS);
		beanTypes.add(TNDocTypeAsset.REGISTRY_BEAN_CLASS);
		beanRegistryMgr.setBeanTypes(beanTypes);
	}
	
	public String getURL() {
		return _registry.getURL();
	}

	public String getUserName() {
		return _userName;
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Has no body, so the cached JAXR connection is not closed here.
	 */
	public void close() {
	}

	public Connection createJAXRConnection() throws JAXRException {
		return createJAXRConnection(false);
	}

	public Connection createJAXRConnection(boolean isBrowserConnection) throws JAXRException {
		// prepare connection metadata and request connection
		System.setProperty(JAVAX_XML_REGISTRY_CONNECTION_FACTORY_CLASS, COM_CENTRASITE_JAXR_CONNECTION_FACTORY_IMPL);

		Properties p = new Properties();
		p.setProperty(JAVAX_XML_REGISTRY_QUERY_MANAGER_URL, _registry.getURL());
		if (isBrowserConnection) {
			// Only checkConnection asks for browser behaviour; the cached connection is created
			// without it.
			p.setProperty(BROWSER_BEHAVIOR_PROPERTY, "yes");
		}

		Set<PasswordAuthentication> credentials = new HashSet<PasswordAuthentication>();
		// A null password throws NullPointerException here, before any factory work begins.
		credentials.add(new PasswordAuthentication(_userName, _password.toCharArray()));

		ConnectionFactory connFactory = ConnectionFactory.newInstance();
		connFactory.setProperties(p);
		Connection connection = connFactory.createConnection();

		connection.setCredentials(credentials);
		return connection;
	}

	public Connection getJAXRConnection() throws JAXRException {
		// A closed connection is replaced, so callers always receive an open or freshly created
		// connection.
		if (_jaxrConnection == null || _jaxrConnection.isClosed()) {
			_jaxrConnection = createJAXRConnection();
		}
		return _jaxrConnection;
	}

	protected Map<String, String> getConnectionParametersMap() throws APException {
		String url = _registry.getURL();
		// A null URL, or a user name or password that StringExt.isEmpty treats as empty, stops
		// here with an insufficient-configuration APException.
		if (url == null || StringExt.isEmpty(_userName) || StringExt.isEmpty(_password)) {
			throw new APException(APLog.EXC_INSUFFICIENT_CONFIGURATION);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("centrasite.hostname", url);
		params.put("centrasite.username", _userName);
		params.put("centrasite.password", _password);
		return params;
	}
	
	/**
	 * Each call builds and connects a new publisher, and the caller must disconnect it, as
	 * isStoreSetUp does; any failure, including missing configuration, is wrapped in APException.
	 */
	public synchronized CentrasitePublisher getPublisher() throws APException {
		try {
			Map<String, String> params = getConnectionParametersMap();
			CentrasitePublisher publisher = new CentrasitePublisher(params);
			publisher.connectToBackend();
			return publisher;
		} catch (Exception e) {
			throw new APException(e);
		}
	}

	// return true when connection can be closed; 
	public boolean checkConnection() throws APException {
		Connection jaxrConn;
		try {
			// Opens a fresh browser-style connection instead of the cached one and closes it
			// immediately; any exception from creating or closing it yields false.
			jaxrConn = createJAXRConnection(true);
			if (jaxrConn == null) {
				return false;
			}
			jaxrConn.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isStoreSetUp() throws APException {
		CentrasitePublisher ap = null;
		try {
			// The finally block disconnects the publisher even when isStoreSetUp throws; an
			// APException from getPublisher is wrapped once more.
			ap = getPublisher();
			return ap.isStoreSetUp();
		} catch (Exception e) {
			throw new APException(e);
		} finally {
			if (ap != null) {
				ap.disconnectFromBackend();
			}
		}
	}
	
}
