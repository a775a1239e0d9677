package com.talrero.berkeley.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.ImageIcon;

/**
 * An icon page contains a set of icons, typically from the same package.
 */
public class IconPage {
    /**
     * _fileName and _resourceFinder stay null when the page is built from a name and an icon
     * array.
     */
    String _fileName;
    String _displayName;
    URLClassLoader _resourceFinder;
    ImageIcon[] _icons;
    final static ImageIcon[] template = new ImageIcon[0];

    public static final String DISPLAY_NAME_KEY = "Display-Name";

    /**
     * A description of the package providing these icons
     */
    public IconPage(String displayName, ImageIcon[] icons) {
	_displayName = displayName;
	_icons = icons;
    }

    /**
     * Scan the JAR file and pull out all the icons in its package
     */
    public IconPage(JarFile jar, URLClassLoader resourceFinder) {
	_fileName = jar.getName();
	_resourceFinder = resourceFinder;
	try {
	    // The manifest's Display-Name wins; a missing manifest or key, or an IOException, falls
	    // back to the file name below.
	    Manifest mf = jar.getManifest();
	    if (mf != null) {
		Attributes.Name matchKey = new Attributes.Name(DISPLAY_NAME_KEY);

		Attributes attrs = mf.getMainAttributes();
		Object val = attrs.get(matchKey);
		if (val != null) {
		    _displayName = val.toString();
		}
	    }
	}
	catch (IOException e) {
	    System.err.println(e);
	}

	if (_displayName == null) {
	    // For example, "/opt/icons/arrows.jar" gives the page name "arrows.jar", with the
	    // extension kept.
	    File f = new File(_fileName);
	    _displayName = f.getName();
	}

	Vector icons = new Vector();
	Enumeration iter = jar.entries();
	while (iter.hasMoreElements()) {
	    JarEntry entry = (JarEntry)iter.nextElement();
	    if (!entry.isDirectory() && validImageFileName(entry.getName())) {
		// Lookup goes through the shared class loader, so if several jars hold the same entry
		// path, the URL comes from the first jar on the loader's path.
		URL url = _resourceFinder.findResource(entry.getName());
		if (url != null) {
		    // The URL text doubles as the icon's description.
		    ImageIcon icon = new ImageIcon(url, url.toExternalForm());
		    icons.add(icon);
		}
	    }
	}

	_icons = (ImageIcon[])icons.toArray(template);
    }

    public String getJarFileName() {
	return _fileName;
    }

    /**
     * Return the real name if provided in the JAR manifest, otherwise
     * derive a name from the JAR file's name.
     */
    public String getPageName() {
	return _displayName;
    }

    public ImageIcon[] getIcons() {
	return _icons;
    }


    public static boolean validImageFileName(String entryName)
    {
	// Case-insensitive; only ".gif" needs the dot, while names ending in "jpg" or "jpeg" match
	// with or without one.
	String check = entryName.toLowerCase();
	return (check.endsWith(".gif") ||
		check.endsWith("jpg") ||
		check.endsWith("jpeg"));
    }


}
