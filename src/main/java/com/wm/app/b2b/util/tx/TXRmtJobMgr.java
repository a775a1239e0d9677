package com.wm.app.b2b.util.tx;

import com.wm.util.JournalLogger;

/**
 * Guaranteed delivery to remote servers. The job store reports its locking and waiting steps
 * here as debug messages (facility 63) at the detail level given.
 */
public class TXRmtJobMgr
{
    public static void debugLog(String msg, String tid, int level)
    {
        // The message is prefixed with the tid, e.g. tid "abc" and msg "locked" give "[Tx] abc:
        // locked".
        JournalLogger.logDebugPlus(level, 9999, 63, "[Tx] " + tid + ": " + msg);
    }
}
