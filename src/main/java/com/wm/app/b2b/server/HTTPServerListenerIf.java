package com.wm.app.b2b.server;

import com.wm.net.socket.ISocketFactory;

public interface HTTPServerListenerIf 
{
	/**
	 * The constant names differ from their string values; AUTH_BASIC is "none", not "basic".
	 */
	public static final String AUTH_BASIC 			= "none";
	public static final String AUTH_CERT_REQUESTED 	= "request";
	public static final String AUTH_CERT_REQUIRED 	= "require";
	
	// boolean property will be true for either:
	// 		(a) SSL regular server listeners
	// 		(b) SSL reverse invoke external client listeners
	// 		(c) SSL reverse invoke extenral internal listeners
	boolean isSSL();
	
	// returns the reference to socket factory
	ISocketFactory getSocketFactory();

	// returns true if this listener will be used for rev-invoke
	boolean isReverseInvokeListener();

	// returns true if it will behave as a regular internal listener
	boolean isRegularInternalListener();

	// returns true if this is a reverse invoke internal listener
	boolean isReverseInvokeInternalListener();

	// notifies of a closed connection
	void handleConnectionClose();

	// whether the listener is enabled and should be accepting sockets
	boolean isEnabled();
	
	String getClientAuth();
}
