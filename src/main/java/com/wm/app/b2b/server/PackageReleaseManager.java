package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Writes the release manifest (manifest.rel) that goes with a package released to other
 * servers: the package's manifest entries as the release was made.
 */
public class PackageReleaseManager
{
    static boolean running;

    /**
     * Only marks the manager as started.
     */
    public static synchronized void init()
    {
        running = true;
    }

    /**
     * Writes the entries as manifest.rel in the package folder and gives the file; a failure to
     * write is logged (the file is then missing for the caller).
     */
    public static File createReleaseManifest(Values entries, String pkgName, File pkgDir)
    {
        File f = new File(pkgDir, PackageManager.MANIFEST_REL);
        try {
            // Null entries still give a file, with an empty manifest.
            new XMLCoder(true).writeToFile(f, entries == null ? new Values() : entries);
        } catch (IOException e) {
            // Only the path is logged, not the exception.
            JournalLogger.logError(11, 28, f.getPath());
            return f;
        }
        JournalLogger.logDebug(55, 28, pkgName);
        return f;
    }
}
