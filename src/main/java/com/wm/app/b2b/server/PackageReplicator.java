package com.wm.app.b2b.server;

import java.io.File;

/**
 * Moves packages between servers: package archives arrive in the inbound folder and are
 * published from the outbound one.
 */
public class PackageReplicator
{
    static boolean running;

    /** Makes the inbound and outbound folders when they are missing. */
    public static synchronized void init()
    {
        // Runs once. Later calls return at once, even if the folders have since been removed.
        if (running)
            return;
        mkdir(Server.getPkgInDir());
        mkdir(Server.getPkgOutDir());
        running = true;
    }

    private static void mkdir(File dir)
    {
        // A null folder is skipped.
        if (dir != null && !dir.exists())
            dir.mkdirs();
    }
}
