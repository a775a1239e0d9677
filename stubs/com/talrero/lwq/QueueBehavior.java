/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

import java.util.List;

/** The order in which a queue hands out its messages: the index of the next one to remove. */
public interface QueueBehavior
{
    public int next(List<Message> messages);
}
