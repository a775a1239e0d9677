package com.talrero.caffeine.help;

/**
 * Any class implementing this interface indicates that it has a (at least one) context-sensitive Help page
 * associated with it; implementers provide the URL of that Help page.
 *
 */
public interface HasHelp {
	
	/**
	 * Get the String that is the URL to a user-friendly Help documentation for this class. 
	 * This is just the ID of the Component for which Help is sought; the String
	 * returned must be mapped/retrievable using the mechanism prescribed by the CaffeineHelpFormatter 
	 * interface.
	 */
	public String getHelpURLString();

}
