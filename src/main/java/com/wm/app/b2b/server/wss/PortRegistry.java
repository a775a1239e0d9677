package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.util.ArrayList;

public class PortRegistry {

	/**
	 * Keys set by the setters override the listener lookup; both arrays are guarded by the class
	 * lock.
	 */
	protected static String[] httpPortKey;
	protected static String httpsPortKey[];

	public synchronized static void setHttpPortKey(String ... key) {
		httpPortKey = key;
	}

	public synchronized static String[] getHttpPortKey() {
		// Once any HTTPS key is set, the HTTP override is returned as is even if it is null or
		// empty, so HTTP does not fall back to a listener lookup in that case.
		if ((httpPortKey != null && httpPortKey.length != 0)
				|| (httpsPortKey != null && httpsPortKey.length != 0)) {
			return httpPortKey;
		}

		// http port not overridden
		ServerListenerIf listener = ListenerAdmin.getPrimaryListener();

		if (listener != null && listener.getProtocol().equals("HTTP")) {
			// the primary listener has the protocol we want
			return new String[] { listener.getKey() };
		}

		// the primary listener is not an HTTP listener or there is no primary listener
		return new String[] { findListener("HTTP") };

	}

	public synchronized static ServerListenerIf[] getHttpListener() {
		ArrayList<ServerListenerIf> retval = new ArrayList<ServerListenerIf>();
		// Each key is resolved through ListenerAdmin, so a null or unknown key can leave a null
		// entry in the result.
		String[] keys = getHttpPortKey();
		if (keys != null) {
			for (String key : keys) {
				retval.add(ListenerAdmin.getListener(key));
			}
		}
		return retval
				.toArray(new ServerListenerIf[retval.size()]);
	}

	public synchronized static void setHttpsPortKey(String ... key) {
		httpsPortKey = key;
	}

	public synchronized static String[] getHttpsPortKey() {
		// Unlike the HTTP getter, an empty HTTPS override is still returned, giving no listeners.
		if (httpsPortKey != null) {
			return httpsPortKey;
		}

		// https port not overridden
		ServerListenerIf listener = ListenerAdmin.getPrimaryListener();

		if (listener != null && listener.getProtocol().equals("HTTPS")) {
			// the primary listener has the protocol we want
			return new String[] { listener.getKey() };
		}

		// the primary listener is not an HTTPS listener or there is no primary listener
		return new String[] { findListener("HTTPS") };
	}

	public synchronized static ServerListenerIf[] getHttpsListener() {
		ArrayList<ServerListenerIf> retval = new ArrayList<ServerListenerIf>();
		for (String key : getHttpsPortKey()) {
			retval.add(ListenerAdmin.getListener(key));
		}
		return retval
				.toArray(new ServerListenerIf[retval.size()]);
	}

	/**
	 * Returns the first listener whose protocol matches exactly and is case-sensitive, or null
	 * when none matches.
	 */
	private static String findListener(String protocol) {
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();

		for (ServerListenerIf l : listeners) {
			if (protocol.equals(l.getProtocol())) {
				return l.getKey();
			}
		}
		return null;
	}//findListener

}//PortRegistry
