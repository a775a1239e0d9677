package com.wm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class paths written as text (entries separated by the platform's path separator) and as URLs.
 * Entries on the local file system are written as file paths.
 */
public class ClasspathUtils {

    /**
     * The class path text of the URLs.
     */
    public static String createURLClasspathString(URL[] urls) {
        StringBuffer classpath = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            // Null URLs are skipped, and a separator goes only between two entries, so an empty
            // array gives "".
            if (urls[i] == null) {
                continue;
            }
            if (classpath.length() > 0) {
                classpath.append(File.pathSeparator);
            }
            classpath.append(toPathElementString(urls[i]));
        }
        return classpath.toString();
    }

    private static String toPathElementString(URL url) {
        if ("file".equals(url.getProtocol())) {
            try {
                // The File path decodes escapes such as %20, which url.getPath leaves as they are.
                return new File(url.toURI()).getPath();
            } catch (URISyntaxException e) {
                // Reached when the URL holds characters a URI does not allow.
                return url.getPath();
            } catch (IllegalArgumentException e) {
                // Reached when the URI has an authority, query or fragment, which File(URI)
                // refuses.
                return url.getPath();
            }
        }
        return url.toExternalForm();
    }

    /**
     * The URL of a class path entry: a URL as it is, a file path as a file URL. Null when the
     * entry is neither.
     */
    public static URL getURLFromPathElementString(String pathElement) {
        if (pathElement == null || pathElement.length() == 0) {
            return null;
        }
        // A scheme has at least two letters, so "C:\dir" is a Windows path, not a URL.
        if (pathElement.indexOf(':') > 1) {
            try {
                return new URL(pathElement);
            } catch (MalformedURLException e) {
                // not a URL: taken as a file path below
            }
        }
        try {
            // A relative path is made absolute against the current directory.
            return new File(pathElement).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The URLs of the entries of a class path text.
     */
    public static URL[] getURLsFromClasspath(String classpath) {
        ArrayList urls = new ArrayList();
        // Empty entries are skipped, so "a::b" on Unix gives two URLs; entries that give no URL
        // are dropped.
        StringTokenizer entries = new StringTokenizer(classpath, File.pathSeparator);
        while (entries.hasMoreTokens()) {
            URL url = getURLFromPathElementString(entries.nextToken());
            if (url != null) {
                urls.add(url);
            }
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }
}
