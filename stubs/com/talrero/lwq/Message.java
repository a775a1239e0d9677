/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

/** One queued message: a body and the time it was made. */
public class Message
{
    /** Guaranteed messages are kept until acknowledged; volatile ones may be dropped on close. */
    public enum StorageType { Guaranteed, Volatile }

    private Object body;
    private final long created = System.currentTimeMillis();

    Message()
    {
    }

    public Object getBody()
    {
        return body;
    }

    public void setBody(Object body)
    {
        this.body = body;
    }

    public long getCreated()
    {
        return created;
    }
}
