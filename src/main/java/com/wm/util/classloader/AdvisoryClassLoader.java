package com.wm.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader over a class path that can grow while it is in use. Classes come from the
 * parent first, then from the class path, then from the advisor loader when one is given.
 */
public class AdvisoryClassLoader extends URLClassLoader {

    private final String name;
    private final ClassLoader advisor;

    public AdvisoryClassLoader(URL[] classpath, String name, ClassLoader parent, ClassLoader advisor) {
        // A null class path starts the loader with no entries; addClasspathItem can add them
        // later.
        super(classpath == null ? new URL[0] : classpath, parent);
        this.name = name;
        this.advisor = advisor;
    }

    /**
     * Adds an entry to the end of the class path.
     */
    public void addClasspathItem(URL url) {
        addURL(url);
    }

    protected Class findClass(String className) throws ClassNotFoundException {
        try {
            // loadClass calls findClass only after the parent has failed, so the advisor is asked
            // last.
            return super.findClass(className);
        } catch (ClassNotFoundException e) {
            if (advisor == null) {
                throw e;
            }
            // The advisor's own loadClass runs, with its own delegation to its parent.
            return advisor.loadClass(className);
        }
    }

    public String toString() {
        return (name == null) ? super.toString() : name;
    }
}
