/*
 * Maps server type strings to ServerNodeExtension factories in one static HashMap and forwards
 * requests for proxies and server nodes to the factory registered for a type.
 * ServerNodeExtensionPoint fills the map through registerFactory, and later callers name a server
 * type that the registrar looks up and delegates to. For an unknown type, the delegating methods
 * first pass an error to FormattedException.handle. Listing methods expose the registered types
 * and factories.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.FormattedException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * ServerNodeExtensionRegistrar
 */
public class ServerNodeExtensionRegistrar {

	/////////////////////////////////////////////////////////////////////////////
	//
	// Data Members
	//
	/////////////////////////////////////////////////////////////////////////////
	private static ServerNodeExtensionRegistrar gMainServFactory;
	/**
	 * Static map shared by all callers and created once in the static block; its keys are the
	 * values of getServerType and its values are the factories.
	 */
	private static HashMap registeredFactories;
	/////////////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	/////////////////////////////////////////////////////////////////////////////
	static {
		registeredFactories = new HashMap( 10 );
	}
	/**
	 * Private, because all real work is static and the instance is reached only through
	 * getInstance.
	 */
	private ServerNodeExtensionRegistrar() {
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Accessors
	//
	/////////////////////////////////////////////////////////////////////////////
	public final static ServerNodeExtensionRegistrar getInstance() {
		// The first call creates the single instance, which carries no state of its own.
		if (null == gMainServFactory) {
			gMainServFactory = new ServerNodeExtensionRegistrar();
		}
		return gMainServFactory;
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// High-Level Public Accessors
	//
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Registers a new Server Proxy factory with the system, keyed by its
	 * server type.
	 */
	public final static void registerFactory(ServerNodeExtension aServerNodeExtension)	throws FormattedException {
		String serverType = aServerNodeExtension.getServerType();
		// A type that is already present is reported through FormattedException.handle; if handle
		// returns normally, the put below replaces the earlier factory with the new one.
		if (registeredFactories.containsKey(serverType)) {
			String reason = CaffeineStrings.formatError(CaffeineErrors.DUPLICATE_SERVER_FACTORY_ERROR, serverType);
			FormattedException.handle(new Exception(reason));
		}
		try {
			// HashMap.put accepts a null key, so a factory whose server type is null is stored
			// under null.
			registeredFactories.put(serverType, aServerNodeExtension);
		} catch (Exception anError) {
			FormattedException.handle(anError);
		}
	}

	public final static ServerProxy createServFacade(String serverType) throws FormattedException {
		// Each delegate uses the same guard: an unknown type goes to FormattedException.handle
		// before the lookup, and the factory found is then asked for the result.
		// createServFacade("X") calls createServFacade on the factory registered for "X".
		if (!registeredFactories.containsKey(serverType)) {
			FormattedException.handle(createUnregisteredFactoryException(serverType));
		}
		ServerNodeExtension servFactory = (ServerNodeExtension) registeredFactories.get(serverType);
		ServerProxy servFacade = servFactory.createServFacade();
		return servFacade;
	}

	public final static ServerProxy getServFacadeSingleton(String serverType) throws FormattedException {
		if (!registeredFactories.containsKey(serverType)) {
			FormattedException.handle(createUnregisteredFactoryException(serverType));
		}
		ServerNodeExtension servFactory = (ServerNodeExtension) registeredFactories.get(serverType);
		// Returns whatever proxy the factory keeps; the AbstractServFactory default gives null.
		return servFactory.getServFacadeSingleton();
	}

	public final static void setServFacadeSingleton(String serverType, ServerProxy aServerProxy) throws FormattedException {
		if (!registeredFactories.containsKey(serverType)) {
			FormattedException.handle(createUnregisteredFactoryException(serverType));
		}
		ServerNodeExtension servFactory = (ServerNodeExtension) registeredFactories.get(serverType);
		servFactory.setServFacadeSingleton(aServerProxy);
	}

	public final static ServerProxyNode createServerNode(String serverType, ServerProxy aServerProxy) throws FormattedException {
		if (!registeredFactories.containsKey(serverType)) {
			FormattedException.handle(createUnregisteredFactoryException(serverType));
		}
		ServerNodeExtension servFactory = (ServerNodeExtension) registeredFactories.get(serverType);
		return servFactory.createServerNode(aServerProxy);
	}

	public final static Collection getRegisteredServFactories() {
		// Returns null rather than an empty collection when nothing is registered, so callers must
		// check for null; otherwise it returns the map's live values view.
		if (registeredFactories.size() == 0) {
			return null;
		}
		return registeredFactories.values();
	}

	public static final ServerNodeExtension getFactoryForServerType(	String aServerNodeExtensionClassName ) {
		ServerNodeExtension factory = null;
		if ( null != registeredFactories ) {
			// A plain map lookup without the error step of the methods above, so an unregistered
			// key yields null.
			factory = (ServerNodeExtension)
				registeredFactories.get(aServerNodeExtensionClassName);
		}
		return factory;
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Exception Builders
	//
	/////////////////////////////////////////////////////////////////////////////
	protected  static Exception createUnregisteredFactoryException(String aName) {
		// Builds an exception, without throwing it, whose message is the formatted
		// unregistered-factory error for aName.
		String reason = CaffeineStrings.formatError(CaffeineErrors.UNREGISTERED_SERVER_FACTORY_ERROR, aName);
		return new Exception(reason);
	}
	/////////////////////////////////////////////////////////////////////////////
	//
	// Helper Methods
	//
	/////////////////////////////////////////////////////////////////////////////
	public final static String[] getRegisteredServerTypes() {
		String[] serverTypes = null;
		if ( null != registeredFactories ) {
			Set keys = registeredFactories.keySet();
			// Copies the keys into an array of exactly the map's size, in HashMap iteration order,
			// which is unspecified. With nothing registered the result is a zero-length array, and
			// the types "A" and "B" give a two-element array in either order.
			serverTypes = new String[ keys.size() ];
			Iterator iterator = keys.iterator();
			int i = 0;
			while ( iterator.hasNext() ) {
				serverTypes[i] = (String) iterator.next();
				i++;
			}
		}
		return serverTypes;

	}
	/////////////////////////////////////////////////////////////////////////////

}	//	end ServerNodeExtensionRegistrar
