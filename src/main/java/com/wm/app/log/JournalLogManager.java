/*
 * Keeps the consumers it has made and hands every entry logged through its producers to each of
 * them, in the calling thread. Adding or removing a consumer rebuilds a copied array under the
 * list's lock, while dispatch reads that array without locking, so logging never waits on
 * registration and a consumer removed during a dispatch may still receive that entry.
 */
package com.wm.app.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins producers to consumers: every entry a producer of this manager logs is offered to every
 * consumer made by it, in the logging thread.
 */
public class JournalLogManager
{
    private final List _consumers = new ArrayList();
    /**
     * Replaced whole on each change and never modified in place, so a dispatch keeps a consistent
     * array even while consumers come and go.
     */
    private volatile JournalLogConsumer[] _snapshot = new JournalLogConsumer[0];

    public JournalLogManager()
    {
    }

    public JournalLogProducer createProducer()
    {
        return new JournalLogProducer(this);
    }

    public JournalLogConsumer createConsumer()
    {
        return addConsumer(new JournalLogConsumer(this));
    }

    protected JournalLogConsumer addConsumer(JournalLogConsumer consumer)
    {
        synchronized (_consumers) {
            _consumers.add(consumer);
            _snapshot = (JournalLogConsumer[]) _consumers.toArray(new JournalLogConsumer[_consumers.size()]);
        }
        return consumer;
    }

    void removeConsumer(JournalLogConsumer consumer)
    {
        synchronized (_consumers) {
            _consumers.remove(consumer);
            _snapshot = (JournalLogConsumer[]) _consumers.toArray(new JournalLogConsumer[_consumers.size()]);
        }
    }

    /**
     * Each consumer applies its own filter in consume, so this loop offers the entry to all of
     * them unfiltered.
     */
    void dispatch(JournalLogEntry entry)
    {
        JournalLogConsumer[] consumers = _snapshot;
        for (int i = 0; i < consumers.length; i++) {
            consumers[i].consume(entry);
        }
    }
}
