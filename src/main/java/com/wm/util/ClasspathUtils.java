package com.wm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class paths as text (file paths joined by the path separator) and as URL lists.
 */
public class ClasspathUtils
{
    private ClasspathUtils()
    {
    }

    /** The URL of a class path element (a file or folder path). */
    public static URL getURLFromPathElementString(String path)
    {
        try {
            return new File(path).getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path + ": " + e.getMessage());
        }
    }

    public static URL[] getURLsFromClasspath(String classpath)
    {
        ArrayList<URL> urls = new ArrayList<URL>();
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String element = st.nextToken().trim();
            if (element.length() > 0) {
                urls.add(getURLFromPathElementString(element));
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /** The file paths of the URLs joined by the path separator. */
    public static String createURLClasspathString(URL[] urls)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; urls != null && i < urls.length; i++) {
            if (urls[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }
            String path;
            try {
                path = new File(urls[i].toURI()).getPath();
            } catch (URISyntaxException e) {
                path = urls[i].getPath();
            } catch (IllegalArgumentException e) {
                path = urls[i].toString();
            }
            sb.append(path);
        }
        return sb.toString();
    }
}
