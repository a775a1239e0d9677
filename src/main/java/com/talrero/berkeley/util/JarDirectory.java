/*
 * Lists the .jar files of one directory as full paths and builds one URLClassLoader over all of
 * them. findIconResource looks paths up through that loader, and getIcons opens each listed JAR as
 * an IconPage that shares the same loader. A missing path or a plain file gives an empty list.
 */
package com.talrero.berkeley.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.jar.JarFile;

/**
 * A directory of JAR files, with a class loader for finding resources
 * inside them.
 */
public class JarDirectory {
    File _directory;
    String[] _jarFiles;
    URLClassLoader _resourceFinder;

    public JarDirectory(String directoryName) {
	_directory = new File(directoryName);

	if (_directory.exists() && _directory.isDirectory()) {
	    _jarFiles = _directory.list(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
			return name.endsWith(".jar");
		    }});

	    // convert to full paths
	    for (int i = 0; i < _jarFiles.length; i++) {
		// File.list returns bare names, so the directory path is prefixed for the later File and
		// JarFile opens.
		_jarFiles[i] = _directory.getPath() +
		    File.separator + _jarFiles[i];
	    }
	}
	else {
	    _jarFiles = new String[0];
	}

	URL[] urls = new URL[_jarFiles.length];
	for (int i = 0; i < _jarFiles.length; i++) {
	    try {
		urls[i] = (new File(_jarFiles[i])).toURL();
	    }
	    catch (MalformedURLException e) {
		e.printStackTrace();
		urls[i] = null;
	    }
	}
	_resourceFinder = new URLClassLoader(urls);
    }

    public URL findIconResource(String path) {
	URL res = _resourceFinder.findResource(path);
	// Class-loader resource names carry no leading slash, so "/img/x.gif" is retried as
	// "img/x.gif".
	if (res == null && path.startsWith("/")) {
	    res = _resourceFinder.findResource(path.substring(1));
	}
	return res;
    }

    public String[] getJarFiles() {
	return _jarFiles;
    }

    public IconPage[] getIcons() {
	Vector result = new Vector();
	if (_resourceFinder != null) {
	    for (int i = 0; i < _jarFiles.length; i++) {
		try {
		    JarFile jar = new JarFile(_jarFiles[i]);
		    // A JAR that cannot be opened is reported and skipped, so the result may hold fewer
		    // pages than getJarFiles returns.
		    result.add(new IconPage(jar, _resourceFinder));
		}
		catch (IOException e) {
		    System.err.println(e);
		    e.printStackTrace();
		}
	    }
	}
	return (IconPage[])result.toArray(new IconPage[0]);
    }

}
