package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogManager;

/**
 * A JournalLogManager whose consumers are SCLogConsumers, so that the server log can be written
 * through log4j appenders.
 */
public class SCLogManager extends JournalLogManager
{
    public SCLogManager()
    {
    }

    public JournalLogConsumer createConsumer()
    {
        // The new consumer is handed to addConsumer, and whatever addConsumer gives back is what
        // callers get.
        return addConsumer(new SCLogConsumer(this));
    }
}
