/*
 * English message bundle for PKI profile and key handling, keyed by 108.n strings whose {n}
 * placeholders take arguments when formatted. Entries 108.1 and 108.10 pass their single argument
 * through unchanged.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

public class PKIMsgBundle extends ListResourceBundle
{
	/**
	 * In 108.9 the doubled apostrophes follow MessageFormat quoting and print as one quote on each
	 * side of the profile argument.
	 */
	static final Object[][] contents =
	{
		{"108.1", "{0}"},
		{"108.2", "Old decryption key has been retrieved for this recipient: {0}"}, 
		{"108.3", "Could not load PKI ProfileFactory : {0}"},
		{"108.4", "Could not load PKI Profile : {0}"},
		{"108.5", "Could not parse PKI directory port {0}, using default port: {1}"},
		{"108.6", "Could not parse PKI manager port {0}, using default port: {1}"},
		{"108.7", "Could not log out PKI Profile: {0}"},
		{"108.8", "Encryption and Signing key pairs have been updated: {0}"}, 
		{"108.9", "Could not check profile ''{0}'' for key pair update: {1}"},
		{"108.10", "{0}"}
	};

  protected Object[][] getContents()
  {
    return contents;
  }
}
