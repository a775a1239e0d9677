package com.talrero.caffeine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides a collection (at present a HashMap) of ApplicationMediators. These are used in various ways by different Applications.
 * <p>
 */
public class CaffeineApplication {
	/**
	 * Single process-wide registry created eagerly at class load.
	 */
	private static CaffeineApplication instance = new CaffeineApplication();
	public static CaffeineApplication getInstance() { return instance; }

	private HashMap applicationMediators = new HashMap();
	// the current ApplicationMediator
	private ApplicationMediator currentApplicationMediator;

	/**
	 * Returns the live map, so callers can change the registry directly.
	 */
	public HashMap getApplicationMediators() { return applicationMediators; }

	/**
	 * An exit processing method that shuts down all ApplicationMediators.
	 * 
	 * 
	 * @param exitCode
	 *            the return code
	 */
	public void quitAllApplications( int exitCode ) {
		// Mediators stay registered after quit; if quit removes entries from this map, iteration
		// may fail.
		Collection servers = getApplicationMediators().values();
		Iterator iterator = servers.iterator();
		ApplicationMediator currentApp = null;
		while( iterator.hasNext() ) {
			currentApp = ( ApplicationMediator ) iterator.next();
			currentApp.quit( exitCode );
		}
		servers = null;
	}
	public void add( ApplicationMediator app ) {
		// Keyed by toString, so two mediators with equal strings replace each other.
		getApplicationMediators().put( app.toString(), app );
	}
	/**
	 * Determine if a specific key,value is cached.
	 * 
	 * 
	 * @param aKey
	 *            the key of the item
	 * @return true if present; false if absent
	 */
	public boolean containsKey( String aKey ) {
		return getApplicationMediators().containsKey( aKey );
	}
	/**
	 * Look up a value in the cache by key.
	 * 
	 * 
	 * @param aKey
	 *            the key of the item
	 * @return the ApplicationMediator associated with aKey or null if not present
	 */
	public ApplicationMediator get( String aKey ) {
		return ( ApplicationMediator ) getApplicationMediators().get( aKey );
	}

	/**
	 * Return the mediators that are in the cache
	 * 
	 * 
	 * @return Collection
	 */
	public Collection getAll() {
		return getApplicationMediators().values();
	}
	/**
	 * Remove an ApplicationMediator, keyed by its toString().
	 * 
	 * 
	 * @param app
	 *            the ApplicationMediator to remove
	 */
	public void remove( ApplicationMediator app ) {
		// Removal uses the same toString key that add used.
		if( get( app.toString() ) != null ) getApplicationMediators().remove( app.toString() );
	}
	public ApplicationMediator getCurrentApplicationMediator() {
		return currentApplicationMediator;
	}
	public void setCurrentApplicationMediator( ApplicationMediator currentApplicationMediator ) {
		this.currentApplicationMediator = currentApplicationMediator;
	}
}
