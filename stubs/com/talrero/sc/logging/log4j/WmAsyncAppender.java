/*
 * Stand-in for the maker's shared-components logging library (log4j support): its appender that
 * queues events and writes them on its own thread. Written for this project; the work is done by
 * log4j 1.2's AsyncAppender (queue size = its buffer size; with syncOnQueueFull the caller waits
 * for room on a full queue instead of the event being dropped).
 */
package com.talrero.sc.logging.log4j;

import org.apache.log4j.AsyncAppender;

public class WmAsyncAppender extends AsyncAppender
{
    public WmAsyncAppender()
    {
        setBlocking(false);
    }

    public void setQueueSize(int size)
    {
        setBufferSize(size);
    }

    public int getQueueSize()
    {
        return getBufferSize();
    }

    public void setSyncOnQueueFull(boolean sync)
    {
        setBlocking(sync);
    }
}
