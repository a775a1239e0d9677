package com.wm.app.log;

/**
 * Receives the entries a JournalLogConsumer lets through its filter.
 */
public interface JournalLogListener
{
    /**
     * Called in the logging thread, once for each entry that passes the consumer's filter.
     */
    public void processEntry(JournalLogEntry entry);
}
