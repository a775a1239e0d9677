package com.zallador.metadata.publisher.centrasite;

import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;

/**
 * A publisher's connection to the registry back end, made from the connection parameters
 * centrasite.hostname (the registry URL), centrasite.username and centrasite.password.
 */
public class CentrasitePublisher {

	public static final String PARAM_URL = "centrasite.hostname";
	public static final String PARAM_USER = "centrasite.username";
	public static final String PARAM_PASSWORD = "centrasite.password";

	private final Map<String, String> params;
	private Connection connection;

	public CentrasitePublisher(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Opens the JAXR connection with the parameters' credentials.
	 */
	public void connectToBackend() throws JAXRException {
		String url = params.get(PARAM_URL);
		String user = params.get(PARAM_USER);
		String password = params.get(PARAM_PASSWORD);
		// All three are checked before anything is created, so a missing one leaves the current
		// connection as it was.
		if (url == null || user == null || password == null) {
			throw new JAXRException("missing registry connection parameters");
		}
		Properties p = new Properties();
		// The hostname parameter is used whole as the query manager URL, not as a bare host name.
		p.setProperty("javax.xml.registry.queryManagerURL", url);
		ConnectionFactory factory = ConnectionFactory.newInstance();
		factory.setProperties(p);
		Connection conn = factory.createConnection();
		Set<PasswordAuthentication> credentials = new HashSet<PasswordAuthentication>();
		credentials.add(new PasswordAuthentication(user, password.toCharArray()));
		conn.setCredentials(credentials);
		// Assigned only after the credentials are set, so isStoreSetUp never sees a connection
		// without them.
		connection = conn;
	}

	/**
	 * Whether the back end can take publications: connected, and the connection still open.
	 */
	public boolean isStoreSetUp() throws JAXRException {
		// isClosed may throw JAXRException, hence this method's throws clause.
		return connection != null && !connection.isClosed();
	}

	public void disconnectFromBackend() {
		if (connection != null) {
			try {
				connection.close();
			} catch (JAXRException e) {
				// nothing left to close
			}
			// Cleared even when close fails, so isStoreSetUp then reports false.
			connection = null;
		}
	}
}
