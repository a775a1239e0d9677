package com.wm.app.log;

/**
 * Where a component hands its coded log messages; each becomes a JournalLogEntry passed to every
 * consumer of the producer's manager.
 */
public class JournalLogProducer
{
    private final JournalLogManager _manager;

    protected JournalLogProducer(JournalLogManager manager)
    {
        _manager = manager;
    }

    public JournalLogManager getManager()
    {
        return _manager;
    }

    public void logEntry(String bundleName, String prodId, int major, int minor, int level,
                         String defaultText, Object[] parms)
    {
        // Defaults to noMajorInKey false, so the bundle key is "major.minor".
        logEntry(bundleName, prodId, major, minor, level, defaultText, parms, false);
    }

    public void logEntry(String bundleName, String prodId, int major, int minor, int level,
                         String defaultText, Object[] parms, boolean noMajorInKey)
    {
        logEntry(new JournalLogEntry(bundleName, prodId, major, minor, level, defaultText, parms, noMajorInKey));
    }

    public void logEntry(JournalLogEntry entry)
    {
        // Synchronous: this returns only after every consumer has been offered the entry, in the
        // caller's thread.
        _manager.dispatch(entry);
    }
}
