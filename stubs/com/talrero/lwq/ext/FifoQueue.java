/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq.ext;

import com.talrero.lwq.Message;
import com.talrero.lwq.QueueBehavior;

import java.util.List;

/** First in, first out. */
public class FifoQueue implements QueueBehavior
{
    public int next(List<Message> messages)
    {
        return 0;
    }
}
