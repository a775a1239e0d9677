package com.wm.app.b2b.server.sim;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks files by name suffix only; the match is case sensitive, so ".XML" is not accepted.
 */
class XMLFilter implements FilenameFilter {

    /**
	 * Returns true when the given filename ends with the extension ".xml".
	 * Ignores the file's directory path.
	 */
    public boolean accept(File dir, String name) {
		return name.endsWith(".xml");
    }
}
