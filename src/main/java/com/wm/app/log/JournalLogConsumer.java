package com.wm.app.log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Takes the entries of its manager that pass its filter and hands them to its listener. The
 * filter is a level (entries above it are dropped) and, when any are named, the product ids let
 * through, each with the facilities (major codes) let through, or all of them.
 */
public class JournalLogConsumer
{
    /** Value kept for a product id whose every facility is let through. */
    private static final int[] ALL_MAJORS = new int[0];

    protected final JournalLogManager _manager;
    /**
     * Volatile because logging threads read it without a lock.
     */
    private volatile JournalLogListener _listener;
    /**
     * The default passes levels 0 to 3 (critical through info) and drops the debug levels 4 and
     * up.
     */
    private volatile int _filterLevel = 3;
    private final Hashtable _prodIds = new Hashtable();

    protected JournalLogConsumer(JournalLogManager manager)
    {
        _manager = manager;
    }

    public void setListener(JournalLogListener listener)
    {
        _listener = listener;
    }

    public JournalLogListener getListener()
    {
        return _listener;
    }

    public void setFilterLevel(int level)
    {
        _filterLevel = level;
    }

    public int getFilterLevel()
    {
        return _filterLevel;
    }

    public void addFilterProductId(String prodId)
    {
        // accepts treats any empty array as "all facilities", so an empty array passed to the
        // other overload means the same.
        _prodIds.put(prodId, ALL_MAJORS);
    }

    public void addFilterProductId(String prodId, int majors[])
    {
        // Cloned, so later changes to the caller's array do not alter the filter.
        _prodIds.put(prodId, majors == null ? ALL_MAJORS : majors.clone());
    }

    public void removeFilterProductId(String prodId)
    {
        _prodIds.remove(prodId);
    }

    /** The product ids filtered on, each to its facilities (an empty array for all of them). */
    public Hashtable getFilterProductIds()
    {
        return _prodIds;
    }

    /** Whether the entry passes this consumer's filter. */
    public boolean accepts(JournalLogEntry entry)
    {
        // Lower numbers are more severe. With a filter level of 3, levels 0 to 3 pass.
        if (entry.getLevel() > _filterLevel) {
            return false;
        }
        // With no product ids named, every product passes.
        if (_prodIds.isEmpty()) {
            return true;
        }
        String prodId = entry.getProductId();
        // The null check is needed because Hashtable.get(null) throws. An entry without a product
        // id fails once any id is named.
        int[] majors = prodId == null ? null : (int[]) _prodIds.get(prodId);
        if (majors == null) {
            return false;
        }
        if (majors.length == 0) {
            return true;
        }
        for (int i = 0; i < majors.length; i++) {
            if (majors[i] == entry.getMajor()) {
                return true;
            }
        }
        return false;
    }

    /** Called by the manager for every entry logged. */
    protected void consume(JournalLogEntry entry)
    {
        // The listener is read once, so a concurrent close or setListener cannot null it between
        // the check and the call.
        JournalLogListener listener = _listener;
        if (listener != null && accepts(entry)) {
            listener.processEntry(entry);
        }
    }

    /** The listener could not write an entry; this is told once on the standard error. */
    public void failureNotify(IOException ex)
    {
        System.err.println("Unable to write to the log: " + ex);
    }

    /** Stops taking entries from the manager. */
    public void close()
    {
        // Removed from the manager first. An entry from a snapshot already taken may still arrive,
        // but it is dropped once the listener is null.
        _manager.removeConsumer(this);
        _listener = null;
    }
}
