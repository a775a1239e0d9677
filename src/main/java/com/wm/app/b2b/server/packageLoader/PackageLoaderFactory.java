package com.wm.app.b2b.server.packageLoader;

/**
 * Makes the server's package loader. Packages load on a pool of
 * watt.server.package.parallel.threads threads (one unless set), each after the ones it requires.
 */
public class PackageLoaderFactory
{
    public static final String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    /**
     * Held as text; with this default of one thread, packages load one at a time.
     */
    public static final String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "1";

    public static AbstractPackageLoader createPackageLoader()
    {
        return new ParallelPackageLoader();
    }
}
