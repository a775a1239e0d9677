package com.wm.app.log.impl.sc;

import com.talrero.sc.logging.log4j.GlobalizedEvent;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogListener;

/**
 * A consumer that hands its entries on as log4j events (GlobalizedEvent, with the log4j level)
 * to an SCLogListener; with a plain JournalLogListener set instead it behaves as its base.
 */
public class SCLogConsumer extends JournalLogConsumer
{
    private volatile SCLogListener _scListener;

    protected SCLogConsumer(SCLogManager manager)
    {
        super(manager);
    }

    public void setListener(SCLogListener listener)
    {
        _scListener = listener;
    }

    public void setListener(JournalLogListener listener)
    {
        super.setListener(listener);
        // Only a null plain listener clears the SC listener. A non-null one leaves an SC listener
        // in place, and consume still prefers the SC listener.
        if (listener == null) {
            _scListener = null;
        }
    }

    public SCLogListener getSCListener()
    {
        return _scListener;
    }

    protected void consume(JournalLogEntry entry)
    {
        // Read once, so a concurrent setListener cannot null it between the check and the call.
        SCLogListener listener = _scListener;
        if (listener == null) {
            super.consume(entry);
            return;
        }
        if (!accepts(entry)) {
            return;
        }
        // A null product id is passed on as "".
        listener.processEntry(toEvent(entry), LevelTranslator.findLog4jLevel(entry.getLevel()),
                              entry.getProductId() == null ? "" : entry.getProductId());
    }

    /** The entry as a log4j message: its id, and its text looked up in the logging thread. */
    public static GlobalizedEvent toEvent(JournalLogEntry entry)
    {
        // The text is resolved now, with the logging thread's context class loader and the default
        // locale, not when the event is written.
        String text = entry.getText(Thread.currentThread().getContextClassLoader(), null);
        return new GlobalizedEvent(entry.getMessageId(), entry.getProductId(), entry.getMajor(),
                                   entry.getMinor(), entry.getLevel(), text, entry.getTime());
    }
}
