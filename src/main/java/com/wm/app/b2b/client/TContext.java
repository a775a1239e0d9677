package com.wm.app.b2b.client;

import com.wm.util.coder.Codable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client context of guaranteed delivery: the settings of the remote server a transaction's
 * calls go to ("server", "user", "password" ...), kept as values so a job store can save and
 * restore it. init starts the client's guaranteed delivery engine, with its job log in the given
 * folder; shutdown stops it.
 */
public class TContext implements Codable
{
    private static File gJobDir;
    private static boolean gRunning = false;

    /**
     * Insertion order is kept: keys come back in the order first set, and setting a key again
     * keeps its place.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** Starts the engine; the job folder is made when missing. */
    public static synchronized void init(String jobDir) throws ServiceException
    {
        File dir = new File(jobDir);
        // An existing folder is used as it is; mkdirs is tried only when the folder is missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ServiceException("Cannot make the guaranteed delivery job folder " + dir.getAbsolutePath());
        }
        // A second init replaces the folder.
        gJobDir = dir;
        gRunning = true;
    }

    /** Stops the engine (this client keeps no calls in flight to wait for). */
    public static synchronized void shutdown(boolean wait)
    {
        gRunning = false;
        gJobDir = null;
    }

    public String[] getValueKeys()
    {
        return values.keySet().toArray(new String[values.size()]);
    }

    public Object getValue(String key)
    {
        return values.get(key);
    }

    public void setValue(String key, Object value)
    {
        // Setting null removes the key, so getValueKeys lists only keys that have values.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
