/*
 * English messages for the Windows-specific layer. The 75.n rows cover loading, saving and
 * removing an alias list, and the 87.n rows cover loading native libraries and NT Challenge
 * Response negotiation.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

public class WmWin32MsgBundle extends ListResourceBundle
{
	/**
	 * 87.0 holds the bare string en rather than a sentence, and 87.4 and 87.6 carry identical text
	 * under separate keys.
	 */
	static final Object[][] contents =
	{
		{"75.1", "{0}"},
		{"75.2", "Error loading alias list: {0}"},
		{"75.3", "Error saving alias list: {0}"},
		{"75.4", "Error removing alias list: {0}"},
		{"87.0", "en"},
		{"87.1", "failed to load native libraries, NT Challenge Response cannot be used"},
		{"87.2", "Native libraries loaded to support NT Challenge Response"},
		{"87.3", "Initialization failed: {0}"},
		{"87.4", "Could not properly acquire state information for NT challenge response"},
		{"87.5", "Acquired state information for NT Challenge Response, handle({0})"},
		{"87.6", "Could not properly acquire state information for NT challenge response"},
		{"87.7", "Processing NT challenge, handle({0})"},
		{"87.8", "Problem processing NT challenge: {0}"},
		{"87.9", "Authorization failed NT Challenge Response negotiation"},
	};
  protected Object[][] getContents()
  {
    return contents;
  }
}
