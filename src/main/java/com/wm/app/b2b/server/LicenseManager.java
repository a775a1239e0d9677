package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.util.JournalLogger;

/**
 * Counts the session seats in use against the number the licence key grants (its Integration
 * Server component's concurrent sessions; KeyInfo gives the default when the key names none).
 * Administrator sessions take no seat; the others take one each while they live.
 */
public class LicenseManager
{
    private static int gUsed = 0;
    private static int gPeak = 0;
    private static boolean gRunning = false;

    /**
     * Starts counting; false, a fatal error for the server, when the key grants no seat at all.
     */
    public static synchronized boolean init()
    {
        // The counts are reset on every init, even when the key grants no seat and gRunning stays
        // false.
        gUsed = 0;
        gPeak = 0;
        if (KeyInfo.getLicenses() < 1) {
            return false;
        }
        gRunning = true;
        JournalLogger.logInfo(6, 25);
        return true;
    }

    /** Takes a seat; false, logged, when all of them are in use. */
    public static synchronized boolean addSeat()
    {
        // The limit is read from the key on every call. If it drops below the seats in use, no
        // seat is given until enough are released.
        if (gUsed >= KeyInfo.getLicenses()) {
            JournalLogger.logCritical(1, 1);
            return false;
        }
        gUsed++;
        if (gUsed > gPeak) {
            gPeak = gUsed;
        }
        return true;
    }

    /** Gives a seat back. */
    public static synchronized void releaseSeat()
    {
        // A release with no matching take, or one after terminate, never drives the count below
        // zero.
        if (gUsed > 0) {
            gUsed--;
        }
    }

    public static synchronized int getUsed()
    {
        return gUsed;
    }

    public static synchronized int getPeak()
    {
        return gPeak;
    }

    /** The seats the key grants. */
    public static int getLicenses()
    {
        return KeyInfo.getLicenses();
    }

    public static synchronized boolean isRunning()
    {
        return gRunning;
    }

    public static synchronized void terminate()
    {
        gRunning = false;
        // The peak is kept across terminate.
        gUsed = 0;
    }
}
