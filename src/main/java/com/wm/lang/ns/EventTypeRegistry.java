/*
 * Keeps one process-wide table, reached through current(), from a broker event type name to the
 * document type registered under it. register overwrites any earlier entry for the same name.
 * unregister removes an entry only while it still points at the given record, so an older record
 * cannot remove a newer registration.
 */
package com.wm.lang.ns;

import com.wm.util.Name;

import java.util.Hashtable;

/**
 * Maps the event type names of publishable document types to the document types' names.
 */
public class EventTypeRegistry
{
    private static final EventTypeRegistry current = new EventTypeRegistry();

    private final Hashtable<Name, NSName> types = new Hashtable<Name, NSName>();

    protected EventTypeRegistry()
    {
    }

    public static EventTypeRegistry current()
    {
        return current;
    }

    public void register(Name eventTypeName, NSName record)
    {
        // A null name or record is ignored without any error.
        if (eventTypeName != null && record != null)
            types.put(eventTypeName, record);
    }

    /** Removes the entry only while it still names the record. */
    public void unregister(Name eventTypeName, NSName record)
    {
        if (eventTypeName == null)
            return;
        // Hashtable's own methods lock on the table, so holding that lock makes the get, compare
        // and remove one step that a concurrent register cannot slip between.
        synchronized (types)
        {
            NSName n = types.get(eventTypeName);
            // A null record removes whatever is registered under the name.
            if (n != null && (record == null || n.equals(record)))
                types.remove(eventTypeName);
        }
    }

    public void unregister(NSRecord record)
    {
        EventDescription ed = record == null ? null : record.getEventDescription();
        if (ed != null)
            unregister(ed.getBrokerEventTypeName(), record.getNSName());
    }

    public NSName resolve(Name eventTypeName)
    {
        return eventTypeName == null ? null : types.get(eventTypeName);
    }
}
