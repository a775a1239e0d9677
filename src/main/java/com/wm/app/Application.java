package com.wm.app;

/**
 * The application the running program belongs to: its class loader, the one that loaded the
 * program's own classes unless one has been set.
 */
public class Application {

    private static ClassLoader gLoader;

    public static synchronized ClassLoader getApplicationClassLoader() {
        // Falls back lazily to this class's loader; setting null brings that fallback back on the
        // next get.
        if (gLoader == null) {
            gLoader = Application.class.getClassLoader();
        }
        return gLoader;
    }

    public static synchronized void setApplicationClassLoader(ClassLoader loader) {
        gLoader = loader;
    }
}
