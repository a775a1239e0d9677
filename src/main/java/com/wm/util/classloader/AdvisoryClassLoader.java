package com.wm.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * A class loader on a class path that can grow while it is in use (plug-ins added at run time).
 */
public class AdvisoryClassLoader extends URLClassLoader
{
    private final String name;

    public AdvisoryClassLoader(URL[] urls, String name, ClassLoader parent, URLStreamHandlerFactory factory)
    {
        super(urls == null ? new URL[0] : urls, parent, factory);
        this.name = name;
    }

    public void addClasspathItem(URL url)
    {
        addURL(url);
    }

    public String toString()
    {
        return name == null ? super.toString() : name;
    }
}
