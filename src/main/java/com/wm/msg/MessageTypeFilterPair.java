/*
 * Pairs a document type with the filter its documents must pass; a null filter is replaced by an
 * empty one that accepts everything, so getFilter never returns null.
 */
package com.wm.msg;

/**
 * A document type a condition subscribes to, with the filter its documents must pass.
 */
public class MessageTypeFilterPair
{
    private final String messageType;
    private final Filter filter;

    public MessageTypeFilterPair(String messageType, Filter filter)
    {
        this.messageType = messageType;
        this.filter = filter == null ? new Filter(null) : filter;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public Filter getFilter()
    {
        return filter;
    }

    /**
     * Two pairs are equal when their types match and their filters' trimmed sources match; the
     * hash uses only the type, which agrees with this.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof MessageTypeFilterPair)) {
            return false;
        }
        MessageTypeFilterPair p = (MessageTypeFilterPair) o;
        return messageType.equals(p.messageType) && filter.equals(p.filter);
    }

    public int hashCode()
    {
        return messageType.hashCode();
    }
}
