package com.wm.app.b2b.server.event;

import com.wm.app.log.JournalLogEntry;

/** Raised for an entry written to the server log. */
public class JournalEvent extends ServerEvent {

    private JournalLogEntry gEntry;

    public JournalEvent() {
    }

    /**
     * The entry is kept both as a field and in the document under entry; the no-argument
     * constructor leaves both unset.
     */
    public JournalEvent(JournalLogEntry entry) {
        gEntry = entry;
        put("entry", entry);
    }

    public JournalLogEntry getJournalLogEntry() {
        return gEntry;
    }
}
