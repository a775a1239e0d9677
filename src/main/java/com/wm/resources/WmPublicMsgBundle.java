/*
 * English messages keyed in two groups: 9.n entries about certificates and the repository, and
 * 90.n entries that frame and print pipeline traces. The base ListResourceBundle serves lookups
 * from the rows that getContents returns.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

public class WmPublicMsgBundle extends ListResourceBundle
{
	/**
	 * The trailing comma after the last row is legal in a Java array initializer and adds no empty
	 * entry.
	 */
	static final Object[][] contents =
	{
		{"9.1", "{0} was added to the list of trusted Certificate Authorities"},
		{"9.2", "Failed to establish connection to repository: {0}"},
		{"9.3", "Error encountered handling certificate: {0}"},
		{"9.4", "Repository error encountered during operation: {0}"},
		{"9.5", "Map entry already exists for certificate issued to {0}"},
		{"9.6", "Error encountered loading certificate {0}: {1}"},
		{"9.7", "Unsupported certificate extensions encountered for certificate issued to {0}"},
		{"9.8", "Certificate issued to {0} has expired"},


		{"90.1", "--- START tracePipeline [{0}] ---"},
		{"90.2", "--- END tracePipeline ---"},
		{"90.3", "{0}"},
		{"90.4", "{0} -- {1}"},
		{"90.5", "{0} null"},
		{"90.6", "recursive IData reference key:'{0}'"},
		{"90.7", "{0} recursive IDataCodable reference key:'{1}'"},
		{"90.8", "{0}"},
	};
  protected Object[][] getContents()
  {
    return contents;
  }
}
