package com.talrero.caffeine;

/**
 * Interface to identify a component with its context-sensitive help. 
 *
 */
public interface HelpContext {
	/**
	 * Get the name of the context-sensitive help file.
	 * 
	 * 
	 * @return the name of the help file.
	 */
	public String getHelpFileName();
}
